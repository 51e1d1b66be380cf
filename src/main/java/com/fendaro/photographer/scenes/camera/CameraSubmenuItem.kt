/*
 * Pairs a submenu with optional label text and an optional icon.
 */
package com.fendaro.photographer.scenes.camera

import androidx.compose.ui.graphics.vector.ImageVector

data class CameraSubmenuItem(
    val submenu: CameraSubmenu,
    val text: String?,
    val icon: ImageVector? = null
)
