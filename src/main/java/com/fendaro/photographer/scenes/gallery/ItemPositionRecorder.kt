package com.fendaro.photographer.scenes.gallery

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import com.fendaro.photographer.services.database.MediaItem

/**
 * Callback invoked when the layout coordinates are computed. Records item offsets for drag-select
 * hit testing.
 */
class ItemPositionRecorder(
    private val itemPositions: SnapshotStateMap<String, Offset>,
    private val item: MediaItem
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Top-left corner relative to the parent, which drag offsets are tested against.
        val position = coordinates.positionInParent()
        // Keyed by id, so a new layout replaces the old entry; nothing here removes entries.
        itemPositions[item.id] = position
    }
}
