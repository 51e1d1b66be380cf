/*
 * Hit-tests the point where a drag starts against each recorded item offset, taken as the top-left
 * of an itemSize square, and passes the ids of the items containing it to the view model from a
 * coroutine; unlike the move handler it does not consume the event.
 */
package com.fendaro.photographer.scenes.gallery

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/** Callback invoked when a drag gesture starts; updates selection based on touched items. */
class DragStartHandler(
    private val scope: CoroutineScope,
    private val itemPositions: SnapshotStateMap<String, Offset>,
    private val viewModel: GalleryThumbnailsViewModel,
    private val itemSize: Float
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        scope.launch {
            val selectedIds = itemPositions.entries
                .filter { (_, position) ->
                    val rect = Rect(position, position + Offset(itemSize, itemSize))
                    rect.contains(offset)
                }
                .map { it.key }
                .toSet()
            Timber.d("DragSelect", "Drag started at $offset, selecting: $selectedIds")
            // A start point in a gap between items yields an empty list.
            viewModel.updateSelectionFromDrag(selectedIds.toList())
        }
    }
}
