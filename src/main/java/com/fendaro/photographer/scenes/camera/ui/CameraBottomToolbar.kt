/*
 * Draws the camera screen's black, 96 dp bottom bar with a gallery entry on the left, the shutter
 * in the middle and a camera-side switch on the right. It collects preview, recording,
 * latest-thumbnail and available-sides flows from the services container, so the bar recomposes
 * whenever any of them emits. The gallery entry and the switch turn with an animated angle from
 * the rotation service. Taps are passed back to the navigation, recording, preferences and
 * analytics services.
 */
package com.fendaro.photographer.scenes.camera.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.NavigationContent
import com.fendaro.photographer.scenes.camera.ui.buttons.ShutterButton
import com.fendaro.photographer.scenes.camera.ui.buttons.ShutterButtonConfiguration
import com.fendaro.photographer.services.models.Configurations
import com.fendaro.photographer.services.models.TrackingKey
import timber.log.Timber

@Composable
fun CameraBottomToolbar(
    services: DefaultServices,
    modifier: Modifier = Modifier,
) {
    val isPreviewing = services.cameraService.isPreviewing.collectAsState().value
    val isRecording = services.recordingService.isRecording.collectAsState().value
    val lastMediaItem = services.mediaItemDataSourceService.galleryThumbnailMediaItem.collectAsState().value
    val lastCapturedImage = lastMediaItem?.imageUri
    // While recording, the gallery entry is drawn at half opacity and its click is disabled, so
    // the user cannot leave for the gallery mid-recording.
    val imageAlpha = if (isRecording) 0.5f else 1f
    val rotationValue = services.rotationService.rotationValue.value
    val cameraSides = services.cameraService.availableCameraSides.collectAsState().value

    // Holds the URI whose thumbnail most recently finished loading, and only the first image's
    // onSuccess updates it. It starts equal to the current URI, so no fallback image is drawn on
    // first composition.
    var lastDisplayedImage by remember { mutableStateOf(lastCapturedImage) }

    // Eases from the current angle to the rotation service's target over 300 ms, so the icons turn
    // smoothly instead of snapping when the target changes.
    val rotation by animateFloatAsState(
        targetValue = rotationValue,
        animationSpec = tween(durationMillis = 300)
    )

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(96.dp)
            .background(Color.Black),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no latest media item, or one without an image URI, a plain text button stands in
        // for the thumbnail.
        if (lastCapturedImage == null) {
            IconButton(
                enabled = !isRecording,
                modifier = Modifier
                    .alpha(imageAlpha)
                    .rotate(rotation),
                onClick = { services.navigationService.navigateTo(NavigationContent.GalleryList) },
            ) {
                Text("Gallery", color = Color.White, fontSize = 11.sp)
            }

        } else {
            // Box children are stacked in order, so the fallback image below is drawn on top of
            // the new one and hides it while it loads.
            Box(
                modifier = Modifier
                    .size(50.dp)
                    .clickable(
                        enabled = !isRecording,
                        onClick = {
                            services.navigationService.navigateTo(NavigationContent.GalleryList)
                        }
                    )
                    .rotate(rotation),
                contentAlignment = Alignment.TopStart
            ) {
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(lastCapturedImage)
                        .size(Configurations.THUMBNAIL_SIZE) // Ensures image loads at a reduced size
                        .crossfade(false) // Disables the crossfade transition
                        .build(),
                    contentDescription = null,
                    modifier = Modifier
                        .alpha(imageAlpha)
                        .aspectRatio(ratio = 1f)
                        .fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    onSuccess = {
                        lastDisplayedImage = lastCapturedImage
                    })

                // Keep showing the previous thumbnail until the new one has loaded
                if (lastDisplayedImage != lastCapturedImage) {
                    // This leaves only the Box content lambda. With nothing loaded before, only
                    // the new image is drawn, and it stays blank until its load completes.
                    // Example: shown A, latest becomes B, so both are drawn with A on top; when B
                    // loads, onSuccess stores B, the URIs match, and A is dropped.
                    if (lastDisplayedImage == null) return@Box // Do not render anything
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(lastDisplayedImage)
                            .size(Configurations.THUMBNAIL_SIZE)
                            .crossfade(false)
                            .build(),
                        contentDescription = null,
                        modifier = Modifier
                            .alpha(imageAlpha)
                            .aspectRatio(1f)
                            .fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }

        // The shutter's press is handed to the recording service, which decides what a tap means.
        ShutterButton(
            services,
            ShutterButtonConfiguration.CAMERA,
            onClick = {
                services.recordingService.didTapOnShutterButton()
            })
        // Taps work only while previewing and when more than one camera side is reported. The
        // opacity follows isPreviewing alone.
        IconButton(
            enabled = isPreviewing && (cameraSides.size > 1),
            modifier = modifier
                .alpha(if (isPreviewing) 1f else 0.5f)
                .rotate(rotation),
            onClick = {
                Timber.d("Camera side toggled from button")
                services.preferencesService.cameraSide.value =
                    services.preferencesService.cameraSide.value.toggled()

                services.analyticsService.track(TrackingKey.cameraSide)
            },
        ) {
            Text("Switch", color = Color.White, fontSize = 11.sp)
        }
    }
}
