package com.fendaro.photographer.services.extensions

import android.content.Context

/**
 * Screen width in dp is pixels divided by density, so 1080 px at 3.0 gives 360.
 */
fun Context.getScreenWidthInDp(): Float {
    val displayMetrics = resources.displayMetrics
    return displayMetrics.widthPixels / displayMetrics.density
}
