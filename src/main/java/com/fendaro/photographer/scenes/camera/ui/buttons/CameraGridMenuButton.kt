/*
 * Renders one entry of the camera grid menu as a compact button whose label, icon, highlight and
 * click action come from a CameraGridMenuItem. It collects the camera and recording services'
 * state flows, so the button recomposes when either changes and is enabled only while the preview
 * runs and no recording is active.
 */
package com.fendaro.photographer.scenes.camera.ui.buttons

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.StyleDefinitions
import com.fendaro.photographer.scenes.camera.CameraViewModel

@Composable
fun CameraGridMenuButton(
    services: DefaultServices,
    viewModel: CameraViewModel,
    item: CameraGridMenuItem,
    modifier: Modifier = Modifier
) {
    val isPreviewing by services.cameraService.isPreviewing.collectAsState()
    val isRecording by services.recordingService.isRecording.collectAsState()
    // Example: previewing true with recording true gives enabled false, so clicks are ignored and
    // both colors drop to half alpha.
    val enabled = isPreviewing && !isRecording

    // When the button is disabled, the container and content colors are faded by hand
    // with a reduced alpha.
    var buttonContentColor = if (item.isSelected) Color.Black else Color.White
    val disabledAlpha = 0.5f
    buttonContentColor = if (!enabled) buttonContentColor.copy(alpha = disabledAlpha) else buttonContentColor
    // Selected items get the yellow style color with black content, and unselected ones get the
    // submenu background with white content.
    val buttonContainerColor = if (item.isSelected) StyleDefinitions.COLOR_LB_YELLOW else CameraViewModel.COLOR_SUBMENU_BUTTON_BACKGROUND
    Button(
        onClick = item.onClick,
        modifier = modifier
            .height(38.dp),
        enabled = enabled,
        shape = RoundedCornerShape(4.dp),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = if (enabled) buttonContainerColor else buttonContainerColor.copy(alpha = disabledAlpha),
                contentColor = buttonContentColor
            ),
        contentPadding = PaddingValues(0.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is optional; a null icon leaves only the text, and the tint reuses the
            // possibly faded content color so the icon and label match.
            if (item.icon != null) {
                Icon(
                    modifier = Modifier.height(14.dp),
                    imageVector = item.icon,
                    contentDescription = null,
                    tint = buttonContentColor
                )
            }
            // A null text is shown as an empty label, so an icon-only item still lays out.
            Text(color = buttonContentColor, text = item.text ?: "")
        }
    }
}
