package com.fendaro.photographer.scenes.camera.ui.buttons

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import com.fendaro.photographer.DefaultServices

/**
 * The big round shutter. With CAMERA it shows the start look (white disc) while no recording runs
 * and the stop look (red square) while one does; with ONBOARDING it always shows the start look.
 * Either way a tap calls onClick.
 */
@Composable
fun ShutterButton(
    services: DefaultServices,
    configuration: ShutterButtonConfiguration,
    onClick: () -> Unit
) {
    val isRecording = services.recordingService.isRecording.collectAsState().value
    val showsStopLook = when (configuration) {
        ShutterButtonConfiguration.CAMERA -> isRecording
        ShutterButtonConfiguration.ONBOARDING -> false
    }

    // The white ring stays the same; only the inner shape changes between start and stop.
    Box(
        modifier = Modifier
            .size(72.dp)
            .clip(CircleShape)
            .border(width = 4.dp, color = Color.White, shape = CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = "Shutter"
                stateDescription = if (showsStopLook) "Stop" else "Start"
            }
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        if (showsStopLook) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(Color.Red, RoundedCornerShape(6.dp))
            )
        } else {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(Color.White, CircleShape)
            )
        }
    }
}
