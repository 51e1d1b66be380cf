package com.fendaro.photographer.scenes.camera.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.StyleDefinitions

import kotlinx.coroutines.delay

/**
 * While the active session waits for its next photo (its nextPhotoDate lies ahead) and
 * shouldShowNextPhotoProgressBar is on, a bar along the bottom of the given area fills up from
 * the moment that date was published to the date itself. Nothing is drawn otherwise.
 */
@Composable
fun AnimatedProgressBar(services: DefaultServices, modifier: Modifier = Modifier) {
    val shouldShowProgressBar by services.preferencesService.shouldShowNextPhotoProgressBar.observable.collectAsState()
    val recordingSession = services.recordingService.activeRecordingSession.collectAsState().value
    if (!shouldShowProgressBar || recordingSession == null) return
    val nextPhotoDate = recordingSession.nextPhotoDate.collectAsState().value ?: return

    // Each new date starts a new wait, filled from empty.
    val progress = remember(nextPhotoDate) { Animatable(0f) }
    var isWaiting by remember(nextPhotoDate) { mutableStateOf(nextPhotoDate.time > System.currentTimeMillis()) }

    LaunchedEffect(nextPhotoDate) {
        val remainingMillis = nextPhotoDate.time - System.currentTimeMillis()
        if (remainingMillis > 0) {
            progress.animateTo(1f, tween(durationMillis = remainingMillis.toInt(), easing = LinearEasing))
            // The wait is over only once the date itself is reached.
            val leftMillis = nextPhotoDate.time - System.currentTimeMillis()
            if (leftMillis > 0) delay(leftMillis)
        }
        isWaiting = false
    }

    if (!isWaiting) return

    Box(modifier = modifier, contentAlignment = Alignment.BottomStart) {
        LinearProgressIndicator(
            progress = { progress.value },
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp)
                .semantics { contentDescription = "Next photo progress" },
            color = StyleDefinitions.COLOR_LB_YELLOW,
            trackColor = Color.Transparent,
            strokeCap = StrokeCap.Butt,
            gapSize = 0.dp,
            drawStopIndicator = {}
        )
    }
}
