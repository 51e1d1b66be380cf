/*
 * Holds a grid menu entry's optional label, optional icon, selection flag and click handler.
 */
package com.fendaro.photographer.scenes.camera.ui.buttons

import androidx.compose.ui.graphics.vector.ImageVector

data class CameraGridMenuItem(
    val text: String?,
    val icon: ImageVector?,
    val isSelected: Boolean,
    val onClick: () -> Unit
)
