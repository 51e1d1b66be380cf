/*
 * Turns each pointer move in a drag into a selection update: it consumes the change, then a
 * coroutine hit-tests the pointer against each recorded item offset, taken as the top-left of an
 * itemSize square, and passes matching ids to the view model.
 */
package com.fendaro.photographer.scenes.gallery

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/** Callback invoked while dragging; updates selection based on dragged position. */
class DragChangeHandler(
    private val scope: CoroutineScope,
    private val itemPositions: SnapshotStateMap<String, Offset>,
    private val viewModel: GalleryThumbnailsViewModel,
    private val itemSize: Float
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        scope.launch {
            val position = change.position
            val selectedIds = itemPositions.entries
                .filter { (_, pos) ->
                    val rect = Rect(pos, pos + Offset(itemSize, itemSize))
                    // With itemSize 100, an item at (0, 200) matches (50, 250) but not (100, 250),
                    // as the right edge is excluded.
                    rect.contains(position)
                }
                .map { it.key }
                .toSet()
            Timber.d("DragSelect", "Dragging at $position, selecting: $selectedIds")
            viewModel.updateSelectionFromDrag(selectedIds.toList())
        }
    }
}
