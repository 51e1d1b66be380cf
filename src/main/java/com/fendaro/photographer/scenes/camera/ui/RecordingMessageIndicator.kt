/*
 * Shows a translucent caption over the camera while a recording session is active, with the count
 * of photo capture requests, how many failed, and whether video is being recorded. The session's
 * counters and failure set are collected as state so the caption recomposes as they change. The
 * text itself comes from getRecordingMessage, a plain function that needs no Compose.
 */
package com.fendaro.photographer.scenes.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendaro.photographer.DefaultServices

@Composable
fun RecordingMessageIndicator(services: DefaultServices) {
    // A null session makes the composable return before emitting anything, so no caption box is
    // drawn between recordings.
    val recordingSession =
        services.recordingService.activeRecordingSession.collectAsState().value ?: return
    val shouldCaptureVideo = recordingSession.shouldCaptureVideo
    val numberOfTotalExpectedPhotoCaptures = recordingSession.numberOfTotalExpectedPhotoCaptures.collectAsState().value
    val numberOfPhotoCaptureRequestsMade = recordingSession.numberOfPhotoCaptureRequestsMade.collectAsState().value
    val failedPhotoCaptures = recordingSession.failedPhotoCaptures.collectAsState().value

    Box(
        modifier = Modifier
            .padding(6.dp)
            .background(Color.Black.copy(alpha = 0.6F), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = getRecordingMessage(
                shouldCaptureVideo = shouldCaptureVideo,
                numberOfTotalExpectedPhotoCaptures = numberOfTotalExpectedPhotoCaptures,
                numberOfPhotoCaptureRequestsMade = numberOfPhotoCaptureRequestsMade,
                failedPhotoCaptures = failedPhotoCaptures,
            ),
            color = Color.White,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp
        )
    }
}

fun getRecordingMessage(
    shouldCaptureVideo: Boolean,
    numberOfTotalExpectedPhotoCaptures: Int,
    numberOfPhotoCaptureRequestsMade: Int,
    failedPhotoCaptures: Set<String>,
): String {
    // This is a suffix such as " (2 failed)", or null so that listOfNotNull drops it when nothing
    // failed.
    val failedPhotosMessage = if (failedPhotoCaptures.isNotEmpty()) {
        " (${failedPhotoCaptures.size} failed)"
    } else {
        null
    }

    // An expected count of 0 or 1 is treated as open-ended, so the photo segment shows a running
    // count instead of a fraction.
    val shouldCapturePhotos = numberOfTotalExpectedPhotoCaptures > 1

    // Each segment is added as a string or null, and nulls are dropped before joining with ". ".
    // For example, 3 of 5 requests with video gives "Photo 3/5. Recording video", and 2 requests
    // with one expected capture gives "Photo (2 so far)". With no photos and no video the result
    // is empty.
    val messages = mutableListOf<String?>().apply {
        add(
            if (numberOfPhotoCaptureRequestsMade > 0 || shouldCapturePhotos) {
                listOfNotNull(
                    "Photo",
                    if (shouldCapturePhotos) {
                        "$numberOfPhotoCaptureRequestsMade/$numberOfTotalExpectedPhotoCaptures"
                    } else {
                        "($numberOfPhotoCaptureRequestsMade so far)"
                    },
                    failedPhotosMessage,
                ).joinToString(" ")
            } else {
                null
            }
        )
        add(if (shouldCaptureVideo) "Recording video" else null)
    }

    return messages.filterNotNull().joinToString(". ")
}
