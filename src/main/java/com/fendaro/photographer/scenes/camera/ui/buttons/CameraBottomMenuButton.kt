/*
 * Draws one pill-shaped button in the camera's bottom menu for a single submenu item, with an
 * optional icon beside its label. Tapping it passes the item's submenu to the view model, and the
 * view model's active-submenu state then decides whether this button is drawn highlighted. The
 * button can be used only while the camera preview runs and no recording is in progress.
 */
package com.fendaro.photographer.scenes.camera.ui.buttons

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.StyleDefinitions
import com.fendaro.photographer.scenes.camera.CameraSubmenuItem
import com.fendaro.photographer.scenes.camera.CameraViewModel

@Composable
fun CameraBottomMenuButton(
    services: DefaultServices,
    viewModel: CameraViewModel,
    item: CameraSubmenuItem,
) {
    val isCameraPreviewing = services.cameraService.isPreviewing.collectAsState().value
    val isRecording = services.recordingService.isRecording.collectAsState().value
    // Both inputs are collected state, so the button enables itself again as soon as the preview
    // starts or a recording ends.
    val buttonEnabled = isCameraPreviewing && !isRecording
    val activeSubmenu = viewModel.activeSubmenu.collectAsState().value
    // When this item matches the view model's active submenu, the button gets a yellow fill with
    // black content instead of a black fill with white content.
    val isThisOneActive = activeSubmenu == item.submenu
    val contentColor = if (isThisOneActive) Color.Black else Color.White
    // The disabled variants keep the same hue at half alpha. They are picked explicitly for the
    // container, text and icon tint instead of being left to the button defaults.
    val disabledContentColor = contentColor.copy(alpha = 0.5F)
    val buttonColor = if (isThisOneActive) {
        StyleDefinitions.COLOR_LB_YELLOW
    } else {
        Color.Black
    }
    val disabledButtonColor = buttonColor.copy(alpha = 0.5F)

    OutlinedButton(
        modifier = Modifier
            .height(36.dp),
        enabled = buttonEnabled,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (buttonEnabled) buttonColor else disabledButtonColor,
            contentColor = if (buttonEnabled) contentColor else disabledContentColor
        ),
        onClick = {
            viewModel.didTapCameraSubmenu(item.submenu)
        },
        contentPadding = PaddingValues(
            horizontal = 10.dp,
            vertical = 0.dp
        )
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            item.icon?.let { icon ->
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.height(14.dp),
                    tint = if (buttonEnabled) contentColor else disabledContentColor
                )
            }
            // A null label renders as an empty Text, so an icon-only item keeps the same row
            // layout.
            Text(
                text = item.text ?: "",
                color = if (buttonEnabled) contentColor else disabledContentColor
            )
        }
    }
}
