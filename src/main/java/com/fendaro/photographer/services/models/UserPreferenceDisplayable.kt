/*
 * Lets a preference value supply an icon and text worded for a given TextContext.
 */
package com.fendaro.photographer.services.models

import androidx.compose.ui.graphics.vector.ImageVector

interface UserPreferenceDisplayable {
    val icon: ImageVector
    fun displayableText(context: TextContext): String
}
