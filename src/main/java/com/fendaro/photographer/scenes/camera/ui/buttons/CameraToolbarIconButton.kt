/*
 * Camera toolbar buttons built with Compose. The generic icon button enables itself by default
 * only while the camera previews and no recording runs. It can turn with the device rotation, and
 * it shows selection either as a yellow filled circle or as a yellow icon tint. It reports each
 * click to analytics when given a tracking key. The preference button wraps it: it marks itself
 * selected when its value equals the preference's current value, and it writes that value on
 * click.
 */
package com.fendaro.photographer.scenes.camera.ui.buttons

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.StyleDefinitions
import com.fendaro.photographer.scenes.camera.CameraViewModel
import com.fendaro.photographer.services.models.TextContext
import com.fendaro.photographer.services.models.TrackingKey
import com.fendaro.photographer.services.models.UserPreferenceDisplayable
import com.fendaro.photographer.services.models.UserPreferenceNonNull

@Composable
fun CameraToolbarIconButton(
    services: DefaultServices,
    icon: ImageVector?,
    subtitle: String?,
    contentDescription: String,
    isSelected: Boolean = false,
    isEnabled: Boolean? = null,
    shouldRotate: Boolean = false,
    shouldShowInCircle: Boolean = false,
    size: Dp = 24.dp,
    tint: Color = Color.White,
    backgroundColor: Color = Color.DarkGray,
    trackingKey: TrackingKey? = null,
    onClick: () -> Unit
) {
    // Collecting both flows as state makes the button recompose, and so re-enable or disable,
    // whenever previewing or recording changes.
    val isPreviewingState = services.cameraService.isPreviewing.collectAsState()
    val isRecordingState = services.recordingService.isRecording.collectAsState()
    // An explicit isEnabled wins even when false. Only null falls back to the service states, so
    // previewing plus recording gives a disabled button.
    val isActuallyEnabled = isEnabled ?: (isPreviewingState.value && !isRecordingState.value)

    // Smoothly follows the device rotation
    val rotationDegrees = animateFloatAsState(
        targetValue = services.rotationService.rotationValue.value,
        animationSpec = tween(durationMillis = 300),
    )

    // With a circle, selection gives a yellow fill and a black icon (next line). Without a circle,
    // the background stays transparent and only the icon turns yellow.
    val currentBackgroundColor = if(isSelected && shouldShowInCircle) StyleDefinitions.COLOR_LB_YELLOW else if(shouldShowInCircle) backgroundColor else Color.Transparent
    val currentTint = if(isSelected && shouldShowInCircle) Color.Black else if(isSelected && !shouldShowInCircle) StyleDefinitions.COLOR_LB_YELLOW else tint

    Column(
        modifier = Modifier
            .clickable(
                enabled = isActuallyEnabled, // By default, disable clicks if not previewing or while recording
                onClick = {
                    onClick()
                    if (trackingKey != null) {
                        // Tracking runs after the caller's onClick and never while the button is
                        // disabled, because clickable then ignores taps.
                        services.analyticsService.track(trackingKey)
                    }
                }
            )
            .alpha(if (isActuallyEnabled) 1f else 0.5f) // Visually indicate disabled state
            .rotate(degrees = if (shouldRotate) rotationDegrees.value else 0f),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The background is drawn before the padding, so the circle fills the whole box while the
        // content area shrinks. With the 24dp default, the box is 32dp with 8dp padding per side,
        // leaving 16dp inside.
        Box(
            modifier = Modifier
                .size(if(shouldShowInCircle) 8.dp + size else size) // Leave room for the circle around the icon
                .background(color = currentBackgroundColor, shape = CircleShape)
                .padding(if(shouldShowInCircle) size / 3 else 0.dp)
                .clip(CircleShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // A null icon still leaves the sized, clickable box, and the circle when one is
            // requested.
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    modifier = Modifier
                        .size(size) // Apply size to the icon
                        .align(Alignment.Center)
                    ,
                    contentDescription = contentDescription,
                    tint = currentTint,
                )
            }
        }
        // The subtitle sits 4dp below the icon and turns with it, because the rotation applies to
        // the whole column.
        if (subtitle != null) {
            Text(
                text = subtitle,
                color = CameraViewModel.COLOR_FOREGROUND,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Selection follows the stored preference unless isSelected forces it. stickyIcon replaces the
 * value's own icon.
 */
@Composable
fun <T : UserPreferenceDisplayable> CameraToolbarBigCirclePreferenceButton(
    services: DefaultServices,
    preference: UserPreferenceNonNull<T>,
    value: T,
    isSelected: Boolean? = null,
    stickyIcon: ImageVector? = null,
    trackingKey: TrackingKey? = null
) {
    // Observing the preference keeps the highlight current when the value changes, including
    // changes made by other buttons.
    val userPreferenceState = preference.observable.collectAsState()

    // Passing isEnabled as null keeps the default gating on previewing and not recording.
    CameraToolbarIconButton(
        services = services,
        icon = stickyIcon ?: value.icon,
        subtitle = value.displayableText(TextContext.BIG_CIRCLE_BUTTON),
        contentDescription = value.displayableText(TextContext.SHORT_TEXT),
        isSelected = isSelected ?: (value == userPreferenceState.value),
        isEnabled = null,
        shouldRotate = false,
        shouldShowInCircle = true,
        size = CameraViewModel.BIG_CIRCLE_BUTTON_SIZE,
        backgroundColor = CameraViewModel.COLOR_SUBMENU_BUTTON_BACKGROUND,
        trackingKey = trackingKey,
        onClick = {
            preference.value = value
        }
    )
}
