package com.fendaro.photographer.scenes.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.StyleDefinitions
import com.fendaro.photographer.scenes.camera.CameraViewModel
import com.fendaro.photographer.services.models.TrackingKey

import kotlin.math.roundToInt

/**
 * Covers the preview: a tap calls onEvent, a double tap resets the zoom, a pinch zooms. Along the
 * bottom it offers one button per lens range of the zoom service; a tap jumps to that range's
 * start. Every use calls onEvent.
 */
@Composable
fun ZoomControl(services: DefaultServices, onEvent: () -> Unit) {
    val zoomService = services.cameraZoomService
    val zoomRanges by zoomService.zoomRanges.collectAsState()
    val activeZoomRatio by zoomService.activeZoomRatio.collectAsState()
    val isPreviewing by services.cameraService.isPreviewing.collectAsState()
    // The gesture handlers below live across recompositions, so they read the latest callback.
    val currentOnEvent by rememberUpdatedState(onEvent)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Taps are reported at once; a second tap within the double-tap timeout also resets
                // the zoom. A tap consumed by a zoom button or a pinch is not counted.
                var previousTapUptime: Long? = null
                awaitEachGesture {
                    awaitFirstDown()
                    val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                    up.consume()
                    val isDoubleTap = previousTapUptime?.let {
                        up.uptimeMillis - it <= viewConfiguration.doubleTapTimeoutMillis
                    } == true
                    previousTapUptime = if (isDoubleTap) null else up.uptimeMillis
                    if (isDoubleTap) {
                        zoomService.resetZoom()
                    }
                    currentOnEvent()
                }
            }
            .pointerInput(Unit) {
                // Two or more fingers zoom by the change of their spread.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    var didPinch = false
                    do {
                        val event = awaitPointerEvent()
                        val zoomChange = event.calculateZoom()
                        if (event.changes.size > 1 && zoomChange != 1f) {
                            zoomService.updateZoom(zoomService.activeZoomRatio.value * zoomChange)
                            event.changes.forEach { it.consume() }
                            didPinch = true
                        }
                    } while (event.changes.any { it.pressed })
                    if (didPinch) {
                        services.analyticsService.track(TrackingKey.didPinchZoom)
                        currentOnEvent()
                    }
                }
            },
        contentAlignment = Alignment.BottomCenter
    ) {
        if (isPreviewing && zoomRanges.isNotEmpty()) {
            // Ranges touch at their ends (1..2, 2..3), so the active one is the last that starts
            // at or below the current ratio.
            val activeIndex = zoomRanges.indexOfLast { it.start <= activeZoomRatio }.coerceAtLeast(0)
            Row(
                modifier = Modifier
                    .padding(bottom = 12.dp)
                    .clip(CircleShape)
                    .background(CameraViewModel.COLOR_SUBMENU_GROUP_BACKGROUND)
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                zoomRanges.forEachIndexed { index, range ->
                    val isActive = index == activeIndex
                    // The active button shows the current ratio, the others where they jump to.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(CameraViewModel.COLOR_SUBMENU_BUTTON_BACKGROUND)
                            .clickable {
                                zoomService.updateZoom(range.start)
                                services.analyticsService.track(TrackingKey.didTapZoomOnZoomControls)
                                onEvent()
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = zoomLabel(if (isActive) activeZoomRatio else range.start),
                            color = if (isActive) StyleDefinitions.COLOR_LB_YELLOW else CameraViewModel.COLOR_FOREGROUND,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * One decimal at most: 1f gives "1×", 2.44f gives "2.4×".
 */
private fun zoomLabel(ratio: Float): String {
    val rounded = (ratio * 10).roundToInt() / 10f
    return if (rounded % 1f == 0f) "${rounded.toInt()}×" else "$rounded×"
}
