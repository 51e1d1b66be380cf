package com.fendaro.photographer.scenes.gallery

import androidx.compose.foundation.lazy.grid.LazyGridState
import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.NavigationContent

/**
 * Item click handler that persists scroll position and opens the full-screen preview for the
 * clicked item index.
 */
class OpenPreviewAction(
    private val viewModel: GalleryThumbnailsViewModel,
    private val listState: LazyGridState,
    private val services: DefaultServices,
    private val mediaCollectionId: String,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        // Saved before navigating, while listState still reflects this grid.
        viewModel.saveScrollPosition(listState.firstVisibleItemIndex)
        // index is fixed at construction, so it refers to the item list as it was when this action
        // was created.
        services.navigationService.navigateTo(
            NavigationContent.GalleryPreview(
                mediaCollectionId,
                viewModel.rating.value,
                index
            )
        )
    }
}
