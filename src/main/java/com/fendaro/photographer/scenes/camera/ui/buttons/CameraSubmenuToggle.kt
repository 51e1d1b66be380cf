package com.fendaro.photographer.scenes.camera.ui.buttons

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendaro.photographer.scenes.StyleDefinitions
import com.fendaro.photographer.scenes.camera.CameraViewModel

/**
 * A toggle (Switch) component for settings in the right-hand submenu.
 *
 * @param title The primary label for the toggle.
 * @param subtitle Optional secondary text below the title.
 * @param isChecked The state (on/off) of the switch.
 * @param onToggleChange Callback invoked when the switch state changes.
 */
@Composable
fun CameraSubmenuToggle(
    title: String,
    subtitle: String? = null,
    isChecked: Boolean,
    onToggleChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Note: The checked state is not kept here; it is owned by the caller.

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(CameraViewModel.COLOR_SUBMENU_GROUP_BACKGROUND, RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Left side: Text block (Title + Subtitle)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The column's weight(1f) gives the text block only the width left after the switch is
            // measured, so a long title or subtitle wraps inside the row instead of pushing the
            // switch out of view. The switch shows isChecked as passed, so it only changes
            // state when the caller passes a new value from onToggleChange.
            Text(
                title,
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Only a null subtitle drops the second line; an empty string still adds a Text below
            // the title.
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = Color.Gray,
                    fontSize = 14.sp
                )
            }
        }

        // Right side: Switch
        Switch(
            checked = isChecked,
            onCheckedChange = onToggleChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = CameraViewModel.COLOR_SUBMENU_BUTTON_BACKGROUND,
                checkedTrackColor = StyleDefinitions.COLOR_LB_YELLOW,
            )
        )
    }
}
