/*
 * Draws the header row for a camera submenu, with the submenu's title on the left and a small
 * round dismiss button on the right. Tapping the button passes the same submenu back to the camera
 * view model through didTapDismiss.
 */
package com.fendaro.photographer.scenes.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.camera.CameraSubmenu
import com.fendaro.photographer.scenes.camera.CameraViewModel

@Composable
fun CameraSubmenuHeader(services: DefaultServices, cameraViewModel: CameraViewModel, submenu: CameraSubmenu) {
    // SpaceBetween with full width pushes the title and the button to opposite edges, whatever the
    // title's length.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = submenu.title,
            color = CameraViewModel.COLOR_FOREGROUND,
            fontSize = 24.sp,
            fontWeight = FontWeight.Medium,
        )
        // Clip comes before background and clickable, so both the gray fill and the press ripple
        // follow the 20dp circle, not its square bounds.
        Box(
            modifier = Modifier.size(20.dp)
                .clip(CircleShape)
                .background(Color.LightGray)
                .clickable { cameraViewModel.didTapDismiss(submenu) },
            contentAlignment = Alignment.TopStart,
        ) {
        // The icon's own align(Center) overrides the Box's TopStart alignment, so the 12dp icon
        // leaves a 4dp margin on each side of the 20dp circle.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Dismiss",
            modifier = Modifier.size(12.dp).align(Alignment.Center),
            tint = Color.DarkGray
        )
        }
    }
}
