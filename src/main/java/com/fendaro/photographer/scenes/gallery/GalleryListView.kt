/*
 * Shows the gallery screen: a scrollable list of media collections above a fixed "Recently
 * Deleted" shortcut, with an empty-state prompt once loading finds nothing. GalleryListView gets
 * its collections, load flag and saved scroll index from a GalleryListViewModel built from the
 * shared services, and renders each row through MediaItemCollectionView. Tapping a row first hands
 * the list's current first visible index back to the view model, then navigates to that
 * collection's thumbnails. When the user comes back, the list starts at the saved index.
 */
package com.fendaro.photographer.scenes.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.NavigationContent
import com.fendaro.photographer.services.database.MediaItemCollection
import com.fendaro.photographer.services.extensions.timeAgoSinceDate
import com.fendaro.photographer.services.models.Configurations

/**
 * Recomposes whenever the view model's collections or isLoaded state emits a new value.
 */
@Composable
fun GalleryListView(services: DefaultServices) {
    // The factory passes the shared services into the view model; viewModel() reuses an existing
    // instance for the same owner instead of building a new one.
    val factory = GalleryListViewModelFactory(services)
    val viewModel = viewModel<GalleryListViewModel>(factory = factory)
    val collections = viewModel.collections.collectAsState().value
    val isLoaded = viewModel.isLoaded.collectAsState().value
    // Read once as a plain value: it only seeds the list state below and is not observed
    // afterwards.
    val scrollPosition = viewModel.scrollPosition.value
    // The saved index is used only when this state is first remembered, so later changes to
    // scrollPosition do not move an already-shown list.
    val lazyListState = rememberLazyListState(
        scrollPosition
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .background(Color(0xFFF5F5F5)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header sits above the weighted area, so it stays fixed while the list scrolls.
        BackHeader(services, "Gallery")

        // Weight 1f gives the list all height left between the header and the bottom card, keeping
        // that card pinned at the bottom.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {

            // Both conditions are required: while loading is still under way, an empty list is
            // shown instead of the empty-state message, so the message does not flash before data
            // arrives.
            if (collections.isEmpty() && isLoaded) {
                // Display empty state view
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(vertical = 16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    Spacer(modifier = Modifier.height(16.dp))

                    Text(
                        text = "It's quite empty here. Take some photos first!",
                        fontSize = 18.sp,
                        textAlign = TextAlign.Center
                    )

                    Spacer(modifier = Modifier.height(24.dp))

                    // Goes back to the previous screen rather than opening a camera route
                    // directly.
                    Button(
                        onClick = {
                            services.navigationService.navigateBack()
                        },
                        content = {
                            Text(text = "Take Photo")
                        }
                    )
                }
            } else {

                // Display collections in a list
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                    state = lazyListState
                ) {
                    // Rows are keyed by position only; the saved scroll position is likewise a
                    // position index, not a collection id.
                    items(collections) { collection ->
                        MediaItemCollectionView(
                            services,
                            collection,
                            onClick = {
                                viewModel.saveScrollPosition(lazyListState.firstVisibleItemIndex)
                            }
                        )
                    }
                }
            }
        }

        // Shown in every state, including the empty state, so deleted items stay reachable even
        // with no collections.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(vertical = 2.dp)
                .padding(horizontal = 16.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp)
                    .clickable {
                        // Opens the same thumbnails screen as a normal collection, selected by the
                        // special recently-deleted id.
                        services.navigationService.navigateTo(NavigationContent.GalleryThumbnails(MediaItemCollection.RECENTLY_DELETED_ID))
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "Trash Icon",
                    modifier = Modifier.size(24.dp),
                    tint = Color.Gray
                )
                Spacer(modifier = Modifier.width(16.dp))

                Text("Recently Deleted", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Renders one collection row. The isAllPhotos flag changes the outer spacing and swaps which facts
 * appear on each text line.
 */
@Composable
fun MediaItemCollectionView(
    services: DefaultServices,
    collection: MediaItemCollection,
    onClick: () -> Unit
) {
    // Display collection details
    Card(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = if (collection.isAllPhotos) 16.dp else 2.dp)) {
        // Padding comes before clickable, so the 8dp margin around the row content does not react
        // to taps.
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp).clickable {
                // Runs before navigation, so the caller can record the scroll position while this
                // screen's list state is still current.
                onClick()
                services.navigationService.navigateTo(NavigationContent.GalleryThumbnails(collection.id))
            },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.TopStart) {
                // Decodes the thumbnail at Configurations.THUMBNAIL_SIZE with no crossfade; Crop
                // fills the 64dp square, cutting off whatever extends past it.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(collection.thumbnailUri)
                        .crossfade(false)
                        .size(Configurations.THUMBNAIL_SIZE)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.aspectRatio(1f).fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }

            Spacer(modifier = Modifier.width(16.dp))

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The all-photos entry gets a fixed title; other collections use their item count,
                // e.g. 12 gives "12 photos".
                Text(
                    if (collection.isAllPhotos) "All Photos" else "${collection.itemCount} photos",
                    fontWeight = FontWeight.Bold
                )
                // The all-photos entry shows its count here, e.g. "12 items"; other collections
                // show how long ago they were created, since their count is already in the title.
                Text(
                    if (collection.isAllPhotos) "${collection.itemCount} items" else collection.timestampCreated.timeAgoSinceDate(),
                    fontWeight = FontWeight.Normal
                )
            }
        }
    }
}
