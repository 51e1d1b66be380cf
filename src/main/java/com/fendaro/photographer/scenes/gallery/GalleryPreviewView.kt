/*
 * Shows a gallery collection full-screen, one item per page, with rating, share, delete and
 * recover controls. GalleryPreviewView gets a GalleryThumbnailsViewModel for the collection,
 * collects its items, and feeds them to a horizontal pager of zoomable images. Each button looks
 * up the item on the pager's current page through safeGet at the moment of the tap, so actions
 * follow the page the user is on. When the view model's isRecentlyDeleted flag is set, the rating
 * bar is hidden and share gives way to recover.
 */
package com.fendaro.photographer.scenes.gallery

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.VideoFrameDecoder
import coil.request.ImageRequest
import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.services.database.MediaItemCollection
import com.fendaro.photographer.services.database.MediaItemRating
import com.fendaro.photographer.services.extensions.safeGet
import com.fendaro.photographer.services.extensions.timeAgoSinceDate
import com.fendaro.photographer.services.models.TrackingKey
import kotlinx.coroutines.launch
import net.engawapg.lib.zoomable.rememberZoomState
import net.engawapg.lib.zoomable.zoomable

@Composable
fun GalleryPreviewView(
    services: DefaultServices,
    mediaCollectionId: String?,
    ratingFilteringOption: GalleryRatingFilteringOption,
    initialIndex: Int?
) {
    // A null collection id falls back to ALL_PHOTOS_ID. The same id is the viewModel key, so each
    // collection gets its own view model in the current store owner. Returning to an id reuses the
    // existing instance, and the factory, with its ratingFilteringOption, is only used when that
    // instance is first created.
    val id = mediaCollectionId ?: MediaItemCollection.ALL_PHOTOS_ID
    val factory = GalleryThumbnailsViewModelFactory(services, id, ratingFilteringOption)
    val viewModel: GalleryThumbnailsViewModel = viewModel(key = id, factory = factory)
    val items by viewModel.items.collectAsState()
    // An empty list shows only the header and returns early. This also keeps items.size - 1 at
    // zero or more for the coerceIn below, since coerceIn(0, -1) would throw.
    if (items.isEmpty()) {
        Column( modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .background(Color(0xFFF5F5F5)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            BackHeader(services, "Back")
            Spacer(modifier = Modifier.fillMaxHeight())
        }
        return
    }
    val scope = rememberCoroutineScope()
    // The start page is clamped into range: initialIndex 7 with 5 items opens page 4, and null
    // opens page 0. pageCount is a lambda reading items, so the pager follows the list size as the
    // flow updates.
    val pagerState = rememberPagerState(pageCount = { items.size }, initialPage = (initialIndex ?: 0).coerceIn(0, items.size - 1))
    val context = LocalContext.current
    // The video frame decoder lets the preload requests below decode video URIs into a frame as
    // well as plain images.
    val imageLoader = ImageLoader.Builder(context)
        .components {
            add(VideoFrameDecoder.Factory())
        }
        .build()
    // Title priority: the fixed recently-deleted label, else the current item's creation time as
    // relative text, else "Back" when the item or its timestamp is missing.
    val title = if (viewModel.isRecentlyDeleted) "Recently Deleted" else items.safeGet(pagerState.currentPage)?.timestampCreated?.timeAgoSinceDate() ?: "Back"

    // Keyed on the current page, so it reruns on every page change and cancels the previous run.
    LaunchedEffect(pagerState.currentPage) {
        // Neighbours are clamped to valid indices. On page 3 of 10 it enqueues pages 4, 5 and 2,
        // and on the last page 9 it enqueues 9, 9 and 8. With one item all three are 0.
        val indicesToPreload = listOf(
            (pagerState.currentPage + 1).coerceAtMost(items.lastIndex),
            (pagerState.currentPage + 2).coerceAtMost(items.lastIndex),
            (pagerState.currentPage - 1).coerceAtLeast(0)
        )
        for (i in indicesToPreload) {
            val request = ImageRequest.Builder(context).data(items[i].imageUri).build()
            imageLoader.enqueue(request)
        }
    }

    Column(modifier = Modifier
        .fillMaxSize()
        .statusBarsPadding()
        .navigationBarsPadding()
        .background(Color(0xFFF5F5F5)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        BackHeader(services, title)
        // weight(1f) gives the pager all height left between the header and the bars below.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            ZoomableImage(items[page].imageUri)
        }

        // Read here only to show the current rating. The click handlers re-read the item when
        // tapped.
        val currentItem = items.safeGet(pagerState.currentPage)
        ActionBar(
            viewModel = viewModel,
            rating = currentItem?.rating,
            onThumbsUpClick = {
                items.safeGet(pagerState.currentPage)?.let {
                    // didTapRatingButton returns whether the tap counts. Only then is the event
                    // reported and the pager advanced one page. On the last page, next equals
                    // pageCount and the pager stays put.
                    if (viewModel.didTapRatingButton(it, MediaItemRating.THUMBS_UP)) {
                        services.appRatingService.positiveEventHappened()
                        scope.launch {
                            val next = pagerState.currentPage + 1
                            if (next < pagerState.pageCount) pagerState.animateScrollToPage(next)
                        }
                    }
                }
            },
            onThumbsDownClick = {
                items.safeGet(pagerState.currentPage)?.let {
                    // Same flow as the thumbs-up handler, using THUMBS_DOWN as the rating.
                    if (viewModel.didTapRatingButton(it, MediaItemRating.THUMBS_DOWN)) {
                        services.appRatingService.positiveEventHappened()
                        scope.launch {
                            val next = pagerState.currentPage + 1
                            if (next < pagerState.pageCount) pagerState.animateScrollToPage(next)
                        }
                    }
                }
            }
        )

        // Delete and recover hand the current item to the view model and do nothing when safeGet
        // finds no item.
        BottomBar(
            model = viewModel,
            onShareClick = {
                services.analyticsService.track(TrackingKey.sharePhotoInPreviewView)
                items.safeGet(pagerState.currentPage)?.let { item ->
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        // ACTION_SEND with the URI in EXTRA_STREAM. The read-permission flag lets
                        // the receiving app open a content URI it could not otherwise read.
                        type = "image/*"
                        putExtra(Intent.EXTRA_STREAM, item.imageUri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    val chooser = Intent.createChooser(shareIntent, "Share")
                    // The chooser starts only if some activity can handle the share intent.
                    // Otherwise the tap ends after the analytics event.
                    if (shareIntent.resolveActivity(context.packageManager) != null) {
                        context.startActivity(chooser)
                    }
                }
            },
            onDeleteClick = {
                items.safeGet(pagerState.currentPage)?.let { item ->
                    viewModel.deleteItemInPreviewTapped(item)
                }
            },
            onRecoverClick = {
                items.safeGet(pagerState.currentPage)?.let { item ->
                    viewModel.recoverTapped(item)
                }
            }
        )
    }
}

/**
 * Shows thumbs-down and thumbs-up buttons in a rounded bar centred at the bottom. Each icon is
 * filled when the given rating matches it and outlined otherwise, so a null rating shows both
 * outlined. Nothing is drawn for recently deleted collections.
 */
@Composable
fun ActionBar(
    viewModel: GalleryThumbnailsViewModel,
    rating: MediaItemRating?,
    onThumbsUpClick: () -> Unit,
    onThumbsDownClick: () -> Unit
) {
    if (viewModel.isRecentlyDeleted)
        return;

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        contentAlignment = Alignment.BottomCenter
    ) {
        Row(
            modifier = Modifier
                .background(Color.LightGray, RoundedCornerShape(24.dp))
                .padding(4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Thumbs-down sits on the left and thumbs-up on the right, 8 dp apart.
            IconButton(onClick = onThumbsDownClick) {
                Icon(
                    imageVector = if (rating == MediaItemRating.THUMBS_DOWN)
                        Icons.Filled.ThumbDown else Icons.Outlined.ThumbDown,
                    contentDescription = "Thumbs Down",
                    tint = Color.Black
                )
            }

            Spacer(modifier = Modifier.width(8.dp))

            IconButton(onClick = onThumbsUpClick) {
                Icon(
                    imageVector = if (rating == MediaItemRating.THUMBS_UP)
                        Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp,
                    contentDescription = "Thumbs Up",
                    tint = Color.Black
                )
            }
        }
    }
}

/**
 * Lays out one left-hand action and delete on the right, pushed apart by SpaceBetween. The left
 * action is share normally and a labelled recover button for recently deleted items. Delete
 * appears in both modes and leaves the choice of what deletion means to the view model's
 * deleteItemInPreviewTapped.
 */
@Composable
private fun BottomBar(
    model: GalleryThumbnailsViewModel,
    onShareClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onRecoverClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp)
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Share Button
            if (!model.isRecentlyDeleted) {
                IconButton(onClick = { onShareClick() }) {
                    Icon(
                        imageVector = Icons.Filled.Share,
                        contentDescription = "Share",
                        tint = Color.DarkGray,
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
            // Recover Button
            else {
                // TextButton rather than IconButton so the restore icon can carry a "Recover"
                // label beside it.
                TextButton(onClick = { onRecoverClick() },
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = Color.Transparent,
                        contentColor = Color.DarkGray
                    )) {
                    Icon(
                        imageVector = Icons.Filled.Restore,
                        contentDescription = "Restore",
                        tint = Color.DarkGray,
                        modifier = Modifier.size(24.dp)
                    )

                    Spacer(modifier = Modifier.width(4.dp))

                    Text("Recover")

                }
            }
            // With SpaceBetween this spacer only sets a minimum gap between the left action and
            // delete.
            Spacer(modifier = Modifier.width(16.dp))

            // Delete Button
            IconButton(onClick = { onDeleteClick() }) {
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = "Delete",
                    tint = Color.DarkGray,
                    modifier = Modifier.size(24.dp)
                )
            }
        }
    }
}

/**
 * Fills its page with the image scaled to fit and allows pinch zoom up to 5x. clipToBounds keeps
 * the enlarged image from drawing over neighbouring pages and the bars. No loader is passed to
 * AsyncImage, so it loads through Coil's default image loader rather than the one built for
 * preloading.
 */
@Composable
fun ZoomableImage(imageUri: Uri) {
    val zoomState = rememberZoomState(maxScale = 5f)
    val context = LocalContext.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds(),
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = imageUri,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .zoomable(zoomState)
        )
    }
}
