/*
 * Shows the live camera feed in a black, full-width box and layers an extension hook, a
 * composition grid, a recording indicator and a zoom control on top of it. The box's height is
 * capped from the preview resolution's aspect ratio. Camera side, preview resolution, grid
 * preference, preview state and camera permission are collected as state, so any change recomposes
 * the view. One PreviewView is kept across recompositions and handed to the camera service inside
 * an effect. That effect reruns when camera side or permission changes and either requests
 * permission or starts the camera.
 */
package com.fendaro.photographer.scenes.camera.ui

import androidx.activity.ComponentActivity
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.camera.CameraViewModel
import com.fendaro.photographer.services.PermissionState

@Composable
fun CameraPreview(services: DefaultServices, viewModel: CameraViewModel, modifier: Modifier = Modifier) {
    val cameraService = services.cameraService
    val cameraSide by services.preferencesService.cameraSide.observable.collectAsState()
    val previewSize = services.cameraService.previewResolution.collectAsState().value
    val shouldShowGrid = services.preferencesService.shouldShowGrid.observable.collectAsState().value
    val isPreviewing = services.cameraService.isPreviewing.collectAsState().value
    // The grid appears only when the user has enabled it and the camera is actually previewing.
    val shouldShowCompositionGrid = shouldShowGrid && isPreviewing

    // Stays Unspecified while no resolution is known or its width is zero, which leaves the box
    // height uncapped.
    var previewHeight = Dp.Unspecified
    previewSize?.let { size ->
        if (size.width == 0) return@let

        // Short side over long side keeps the ratio at or below 1 in either orientation; for
        // example, 1920x1080 gives 0.5625, so a 360dp-wide screen gets a 640dp cap.
        val aspectRatio = minOf(size.width, size.height).toFloat() / maxOf(size.width, size.height).toFloat()
        val width =  LocalConfiguration.current.screenWidthDp.dp
        previewHeight = width / aspectRatio
    }

    val context = LocalContext.current
    // The composable must be hosted in a ComponentActivity, or this cast throws.
    val activity = context as ComponentActivity
    val permissionState = services.permissionService.cameraPermission.collectAsState().value

    // remember keeps a single PreviewView, so AndroidView's factory and the camera service always
    // share the same instance.
    val previewView = remember {
        PreviewView(activity).apply {
            scaleType = PreviewView.ScaleType.FIT_START
        }
    }

    Box(modifier = modifier
            .fillMaxWidth()
            .heightIn(max = previewHeight)
            .background(Color.Black),
        contentAlignment = Alignment.TopStart) {

        // Camera preview
        AndroidView(factory = { previewView })

        // Handle initialization of the camera view
        LaunchedEffect(cameraSide, permissionState) {
            // This is set before the branch, so the service holds the view even while permission
            // is pending or denied.
            cameraService.previewView.value = previewView
            when (permissionState) {

                // The callback is empty because the effect reruns when the collected permission
                // state changes, and the Granted branch then starts the camera.
                PermissionState.NotRequested -> services.permissionService.requestCameraPermission { }
                PermissionState.Denied -> {}

                // A change of camera side also reruns the effect, which reinitializes the camera
                // with the new side.
                PermissionState.Granted -> cameraService.initializeCamera(cameraSide, activity, previewView)
            }
        }

        // Override for additional preview content
        CameraPreviewOverride(services = services)

        // Composition grid overlay
        if (shouldShowCompositionGrid) {
            // Box draws children in order, so each overlay declared after the preview sits above
            // it.
            GridView(modifier = Modifier.fillMaxSize())
        }

        // Recording indicator overlay
        Box(modifier = Modifier.fillMaxSize()) {
            RecordingMessageIndicator(services = services)
        }

        // Zoom control overlay
        ZoomControl(services = services, onEvent = {
            viewModel.didTapCameraPreview()
        })
    }
}
