/*
 * Holds shared Compose colors written as ARGB hex values.
 */
package com.fendaro.photographer.scenes

import androidx.compose.ui.graphics.Color

object StyleDefinitions {

    // Colors

    val COLOR_LB_YELLOW = Color(0xFFFFDC50)

    val COLOR_LB_ORANGE = Color(0xFFFBB117)
}
