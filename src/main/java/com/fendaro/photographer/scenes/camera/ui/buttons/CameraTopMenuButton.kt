package com.fendaro.photographer.scenes.camera.ui.buttons

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.StyleDefinitions
import com.fendaro.photographer.scenes.camera.CameraViewModel

/**
 * Top menu button for the toolbar.
 * Shows the icon for the toolbar button.
 *
 * @param onClick  The callback to be invoked when the button is clicked.
 */
@Composable
fun CameraTopMenuButton(
    services: DefaultServices,
    cameraViewModel: CameraViewModel,
    contentDescription: String,
    isEnabled: Boolean? = null,
    isSelected: Boolean,
    icon: ImageVector, // Icon to display
    hideTitle: Boolean? = null, // true shows the icon without its title underneath
    onClick: () -> Unit // Action when button is tapped
) {
    // Get current UI states
    val isPreviewing by services.cameraService.isPreviewing.collectAsState()
    // Both flows are collected even when isEnabled is supplied, so the button recomposes on
    // preview and recording changes either way. With isEnabled null, the button is enabled only
    // while previewing and not recording.
    val isRecording by services.recordingService.isRecording.collectAsState()
    val activeSubmenu by cameraViewModel.activeSubmenu.collectAsState()

    // Determine enabled state (defaults to enabled if preview is on and not recording)
    val enabled = isEnabled ?: (isPreviewing && !isRecording)

    // Determine styling based on state
    val contentColor = if (isSelected) Color.Black else Color.White
    // The filled circle behind the icon
    val circleColor = if (isSelected) StyleDefinitions.COLOR_LB_YELLOW else CameraViewModel.COLOR_TOP_TOOLBAR_CIRCLE


    val finalContentColor = if (enabled) contentColor else contentColor.copy(alpha = 0.5f)
    // When disabled, the circle alpha is set to 0.5, so a selected button keeps its yellow hue but
    // looks dimmed. The same circle rule applies to unselected buttons.
    val finalCircleColor = if(enabled) circleColor else circleColor.copy(alpha = 0.5f)

    // Render the button using CameraToolbarIconButton
    CameraToolbarIconButton(
        services,
        icon = icon,
        subtitle = if (hideTitle == true) null else contentDescription,
        contentDescription = contentDescription,
        isSelected = isSelected,
        isEnabled = enabled,
        shouldShowInCircle = true,
        tint = finalContentColor,
        backgroundColor = finalCircleColor,
        onClick = onClick
    )
}
