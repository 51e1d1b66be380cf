/*
 * Draws one square cell of the gallery grid for the media item at a given index. The cell shows a
 * cropped thumbnail that loads asynchronously, a rating badge with a dark wash for thumbs-down
 * items, and a check mark with a blue tint when the item's id is in the selection set. The class
 * holds the state that all cells share, and invoke runs once per cell with the grid item scope and
 * the index. Each cell writes its layout position into the shared itemPositions map. A click opens
 * a preview only when selection mode is off, and selection taps go to a pointer handler that
 * restarts whenever the mode changes.
 */
package com.fendaro.photographer.scenes.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.R
import com.fendaro.photographer.services.database.MediaItem
import com.fendaro.photographer.services.database.MediaItemRating
import com.fendaro.photographer.services.models.Configurations
import androidx.compose.ui.input.pointer.pointerInput

class GalleryThumbnailItemContent(
    private val items: List<MediaItem>,
    private val selectedItemsState: State<Set<String>>,
    private val itemPositions: SnapshotStateMap<String, Offset>,
    private val isSelectionModeState: State<Boolean>,
    private val viewModel: GalleryThumbnailsViewModel,
    private val listState: LazyGridState,
    private val services: DefaultServices,
    private val mediaCollectionId: String,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items; an out-of-range index throws IndexOutOfBoundsException.
        val item = items[index]
        // Reading .value during composition subscribes this cell to the selection set, so adding
        // or removing any id recomposes it.
        val selectedItems = selectedItemsState.value
        val isSelected = selectedItems.contains(item.id)

        // Modifier order matters here: aspectRatio then padding gives a square inset by 4dp, the
        // selection tint is drawn inside that inset, and pointerInput is keyed on the
        // selection-mode flag so its handler restarts with the current mode.
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .padding(4.dp)
                .onGloballyPositioned(ItemPositionRecorder(itemPositions, item))
                .clickable(
                    enabled = !isSelectionModeState.value,
                    onClick = OpenPreviewAction(viewModel, listState, services, mediaCollectionId, index)
                )
                .pointerInput(isSelectionModeState.value) { handleSelectionTaps(isSelectionModeState, viewModel, item) }
                .background(
                    if (isSelected) Color.Blue.copy(alpha = 0.3f) else Color.Transparent
                )
        ) {
            // Decoding is capped at THUMBNAIL_SIZE, and if the load fails the error_thumb drawable
            // is shown in its place.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(item.imageUri)
                    .size(Configurations.THUMBNAIL_SIZE)
                    .crossfade(true)
                    .error(R.drawable.error_thumb)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // Rating overlay
            item.rating?.let { rating ->
                if (rating == MediaItemRating.THUMBS_DOWN) {
                    // A thumbs-down rating dims the whole thumbnail with a half-opaque black layer
                    // drawn over the image.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.5f))
                    )
                }
                // The badge is drawn in the bottom-end corner for every non-null rating,
                // thumbs-down included, and above the dimming layer.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(4.dp)
                ) {
                    RatingIcon(rating)
                }
            }

            // The check mark is drawn last, so it sits above the image and any rating overlays.
            if (isSelected) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = "Selected",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp),
                    tint = Color.White
                )
            }
        }
    }
}
