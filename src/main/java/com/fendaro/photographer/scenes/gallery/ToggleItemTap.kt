package com.fendaro.photographer.scenes.gallery

import androidx.compose.ui.geometry.Offset
import com.fendaro.photographer.services.database.MediaItem

/**
 * Tap handler that toggles item selection when in selection mode.
 */
class ToggleItemTap(
    private val viewModel: GalleryThumbnailsViewModel,
    private val item: MediaItem
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Toggles by id, so the tap position does not matter.
        viewModel.toggleItemSelection(item.id)
    }
}
