package com.fendaro.photographer.scenes.gallery

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.fendaro.photographer.services.database.MediaItem

/** Installs tap detection for items when the gallery is in multi-selection mode. */
suspend fun PointerInputScope.handleSelectionTaps(
    selectionModeState: State<Boolean>,
    viewModel: GalleryThumbnailsViewModel,
    item: MediaItem
) {
    // Read once when this block starts. If false, no taps are detected until the block restarts.
    if (selectionModeState.value) {
        detectTapGestures(onTap = ToggleItemTap(viewModel, item))
    }
}
