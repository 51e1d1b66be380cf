package com.fendaro.photographer.scenes.gallery

import timber.log.Timber

/** Callback invoked when a drag gesture ends; only logs the event. */
object DragEndHandler : () -> Unit {
    override fun invoke() {
        // Selection is left as the last drag update set it.
        Timber.d("DragSelect", "Drag ended")
    }
}
