/*
 * Builds the gallery screen for one media collection: a header, an optional rating filter, a grid
 * of thumbnails and a bottom action bar. Every part reads its state from a single
 * GalleryThumbnailsViewModel (items, selection mode, selected ids, rating filter) and reports taps
 * back to it. Multi-select by dragging is only wired up while selection mode is on. A remembered
 * map of item id to offset is shared by the grid cells and the drag handlers, together with the
 * cell size in pixels.
 */
package com.fendaro.photographer.scenes.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.services.database.MediaItem
import com.fendaro.photographer.services.database.MediaItemCollection
import com.fendaro.photographer.services.database.MediaItemRating

@Composable
fun GalleryThumbnailsView(
    services: DefaultServices,
    mediaCollectionId: String?,
) {

    // A null id means the screen shows every photo.
    val collectionId = mediaCollectionId ?: MediaItemCollection.ALL_PHOTOS_ID
    // The view model is keyed by collection id, so opening another collection gets its own
    // instance instead of one built for a different id. The factory always starts the filter at
    // ALL.
    val viewModel: GalleryThumbnailsViewModel = viewModel(
        key = collectionId,
        factory = GalleryThumbnailsViewModelFactory(
            services,
            collectionId,
            GalleryRatingFilteringOption.ALL
        )
    )

    val mediaItems: List<MediaItem> by viewModel.items.collectAsState()
    // The saved scroll position is read only when the grid state is first created; later changes
    // to scrollPosition do not move an existing grid.
    val listState = rememberLazyGridState(viewModel.scrollPosition.value)

    // The State object is kept as well as the unwrapped value so it can be handed to each cell,
    // which reads the current value itself.
    val isSelectionModeState = viewModel.isSelectionMode.collectAsState()
    val isSelectionMode by isSelectionModeState
    val selectedItems: State<Set<String>> = viewModel.selectedItems.collectAsState()

    val coroutineScope = rememberCoroutineScope()
    // Ids map to offsets in a snapshot state map, so writes are observable and the map survives
    // recomposition.
    val itemPositions = remember { mutableStateMapOf<String, Offset>() }
    val density = LocalDensity.current
    // Tablets get 5 columns and other devices get 3.
    val gridColumns = if (services.configurations.isTablet) 5 else 3
    // This is the approximate cell edge in pixels, because drag offsets arrive in pixels. For
    // example, a 360dp-wide phone gives 360/3 - 8 = 112dp, which is 308px at density 2.75.
    val gridItemSize = with(density) { (LocalConfiguration.current.screenWidthDp.dp / gridColumns - 8.dp).toPx() }

    Box(modifier = Modifier
        .fillMaxSize()
        .statusBarsPadding()
        .navigationBarsPadding()
        .background(Color(0xFFF5F5F5))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Only the recently deleted collection gets its own title; any other id is titled
            // "Photos".
            BackHeader(services = services, text = if (collectionId == MediaItemCollection.RECENTLY_DELETED_ID) "Recently Deleted" else "Photos")
            // Items in the recently deleted collection are not filtered by rating, so the toggle
            // is hidden there.
            if (collectionId != MediaItemCollection.RECENTLY_DELETED_ID) {
                RatingToggle(viewModel, modifier = Modifier.padding(top = 8.dp))
            }

            Box(modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .pointerInput(isSelectionMode) {
                    if (isSelectionMode) {
                        // The start and change handlers receive the same position map and cell
                        // size, so both can resolve a pointer offset against the same cell layout.
                        detectDragGestures(
                            onDragStart = DragStartHandler(
                                coroutineScope,
                                itemPositions,
                                viewModel,
                                gridItemSize
                            ),
                            onDragEnd = DragEndHandler,
                            onDrag = DragChangeHandler(
                                coroutineScope,
                                itemPositions,
                                viewModel,
                                gridItemSize
                            )
                        )
                    }
                },
                contentAlignment = Alignment.TopStart
            ) {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(gridColumns),
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(4.dp)
                ) {
                    // GalleryThumbnailItemContent returns a composable function, which is invoked
                    // right away with the grid item scope and the index.
                    itemsIndexed(mediaItems) { index, mediaItem ->
                        GalleryThumbnailItemContent(
                            mediaItems,
                            selectedItems,
                            itemPositions,
                            isSelectionModeState,
                            viewModel,
                            listState,
                            services,
                            collectionId
                        )(this, index)

                    }
                }
            }

            BottomBar(viewModel = viewModel, modifier = Modifier.fillMaxWidth())
        }

    }
}

/**
 * Both when expressions are exhaustive over the rating enum, so adding a rating value stops
 * compilation here until an icon and a colour are given for it. The 24dp circle minus 4dp padding
 * on each side leaves a 16dp white glyph.
 */
@Composable
fun RatingIcon(rating: MediaItemRating) {
    val icon = when (rating) {
        MediaItemRating.THUMBS_UP -> Icons.Filled.ThumbUp
        MediaItemRating.THUMBS_DOWN -> Icons.Filled.ThumbDown
    }

    val color = when (rating) {
        MediaItemRating.THUMBS_UP -> Color.Blue
        MediaItemRating.THUMBS_DOWN -> Color.Red
    }

    Box(
        modifier = Modifier
            .size(24.dp)
            .background(color = color, shape = CircleShape)
            .padding(4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Icon(
            imageVector = icon,
            contentDescription = "Rating",
            modifier = Modifier.fillMaxSize(),
            tint = Color.White
        )
    }
}



/**
 * In selection mode the left side shows the actions for the current selection; otherwise it shows
 * Select All. The right-hand button switches the mode on and off.
 */
@Composable
private fun BottomBar(
    viewModel: GalleryThumbnailsViewModel,
    modifier: Modifier = Modifier
) {
    val mediaItems: List<MediaItem> by viewModel.items.collectAsState()
    val isSelectionMode by viewModel.isSelectionMode.collectAsState()
    // Selected items are ids, and the same set is passed unchanged to recover and delete.
    val selectedItems: Set<String> by viewModel.selectedItems.collectAsState()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp)
            .navigationBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Action Buttons
            if (isSelectionMode) {
                // Recovering only makes sense for deleted items, so Recover appears only when the
                // view model reports the recently deleted collection.
                if (viewModel.isRecentlyDeleted) {
                    // Recover
                    TextButton(
                        onClick = { viewModel.didTapRecover(selectedItems) },
                        enabled = selectedItems.isNotEmpty(),
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = Color.Transparent,
                            contentColor = Color.DarkGray
                        )
                    ) {
                        Text("Recover")
                    }
                }
                // Delete stays disabled until at least one id is selected, and the request goes
                // through the view model's confirmation path.
                TextButton(
                    onClick = { viewModel.deleteWithConfirmation(selectedItems)  },
                    enabled = selectedItems.isNotEmpty(),
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = Color.Transparent,
                        contentColor = Color.Red
                    )
                ) {
                    // Delete
                    Text("Delete")
                }
            } else {
                TextButton(
                    onClick = { viewModel.didTapSelectAll() },
                    enabled = mediaItems.isNotEmpty(),
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = Color.Transparent
                    )
                ) {
                    Text("Select All")
                }
            }

            TextButton(
                onClick = { viewModel.toggleSelectionMode() },
                enabled = mediaItems.isNotEmpty() || isSelectionMode,
                colors = ButtonDefaults.textButtonColors(
                    containerColor = Color.Transparent
                )
            ) {
                Text(if (isSelectionMode) "Cancel" else "Select")
            }
        }
    }
}



/**
 * Shows the four rating filters as a pill-shaped row, highlighting the one equal to the view
 * model's current rating. Each tap calls setRating with its own option, and tapping the active
 * option sets the same value again rather than clearing it. Text buttons are used for All and Not
 * Rated, icon buttons for the two thumb ratings.
 */
@Composable
fun RatingToggle(
    viewModel: GalleryThumbnailsViewModel,
    modifier: Modifier = Modifier
) {
    val rating: GalleryRatingFilteringOption by viewModel.rating.collectAsState()

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp), // Add some padding at the bottom
        contentAlignment = Alignment.BottomCenter
    ) {
        Row(
            modifier = Modifier
                .background(Color.LightGray, shape = RoundedCornerShape(24.dp)) // Background color and rounded corners
                .padding(4.dp), // Padding around the row
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            FilterButton(
                text = "All",
                isSelected = rating == GalleryRatingFilteringOption.ALL,
                onClick = { viewModel.setRating(GalleryRatingFilteringOption.ALL) }
            )
            FilterButton(
                text = "Not Rated",
                isSelected = rating == GalleryRatingFilteringOption.NO_RATING,
                onClick = { viewModel.setRating(GalleryRatingFilteringOption.NO_RATING) }
            )
            IconButton(onClick = { viewModel.setRating(GalleryRatingFilteringOption.THUMBS_DOWN) }) {
                // A filled icon with the primary tint marks the active thumbs-down filter;
                // otherwise it shows an outlined black icon.
                val icon = if (rating == GalleryRatingFilteringOption.THUMBS_DOWN) Icons.Filled.ThumbDown else Icons.Outlined.ThumbDown
                val tintColor = if (rating == GalleryRatingFilteringOption.THUMBS_DOWN) MaterialTheme.colorScheme.primary else Color.Black
                Icon(imageVector = icon, contentDescription = "Thumbs Down", tint = tintColor)
            }
            IconButton(onClick = { viewModel.setRating(GalleryRatingFilteringOption.THUMBS_UP) }) {
                // The thumbs-up button follows the same filled-or-outlined rule as thumbs-down.
                val icon = if (rating == GalleryRatingFilteringOption.THUMBS_UP) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp
                val tintColor = if (rating == GalleryRatingFilteringOption.THUMBS_UP) MaterialTheme.colorScheme.primary else Color.Black
                Icon(imageVector = icon, contentDescription = "Thumbs Up", tint = tintColor)
            }
        }
    }
}

/**
 * Marks the selected state twice, with the primary colour and with bold text, and leaves the click
 * behaviour entirely to the caller.
 */
@Composable
fun FilterButton(
    text: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    TextButton(
        onClick = onClick,
        colors = ButtonDefaults.textButtonColors (
            contentColor = if (isSelected) MaterialTheme.colorScheme.primary else Color.Black
        )
    ) {
        Text(
            text = text,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
