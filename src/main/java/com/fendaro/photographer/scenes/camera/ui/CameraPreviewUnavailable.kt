/*
 * Shows a black placeholder with a camera icon and a button when the live camera preview can't be
 * shown, and nothing otherwise. CameraPreviewUnavailable collects state flows from the shared
 * services and picks one of two screens. The permission screen's button either asks for camera
 * permission or opens the app settings. The camera-error screen's button retries camera setup.
 * Because the flows are collected as Compose state, the choice is re-evaluated on every change,
 * and the placeholder goes away once the conditions no longer hold.
 */
package com.fendaro.photographer.scenes.camera.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.StyleDefinitions
import com.fendaro.photographer.scenes.camera.CameraViewModel
import com.fendaro.photographer.services.PermissionState

import timber.log.Timber

@Composable
fun CameraPreviewUnavailable(
    services: DefaultServices,
    modifier: Modifier = Modifier,
) {
    val isTesting by services.configurations.isTesting.collectAsState()
    // While the testing flag is true, the function returns before reading any permission or camera
    // state, so nothing is drawn.
    if (isTesting) return
    val cameraPermissionState by services.permissionService.cameraPermission.collectAsState()

    // Any state other than Granted, such as NotRequested or Denied, shows the permission screen.
    // Camera-error flags are only read after permission is granted.
    if (cameraPermissionState != PermissionState.Granted) {
        CameraPreviewUnavailableDueToPermission(cameraPermissionState, services, modifier)
    } else {
        val didThrowExceptionDuringCameraInit by services.cameraService.didThrowExceptionDuringCameraInit.collectAsState()
        val isPreviewing by services.cameraService.isPreviewing.collectAsState()
        // Both conditions are needed: an init exception alone is not enough. For example,
        // thrown=true with previewing=false shows the error screen, while thrown=true with
        // previewing=true shows nothing.
        if (didThrowExceptionDuringCameraInit && !isPreviewing) {
            CameraPreviewUnavailableDueCameraError(services, modifier)
        }
    }
}


@Composable
fun CameraPreviewUnavailableDueToPermission(
    permissionState: PermissionState,
    services: DefaultServices,
    modifier: Modifier = Modifier,
) {
    // The action uses the permissionState passed in at composition. NotRequested starts the
    // request with an empty callback, so the screen changes only through the collected
    // cameraPermission flow. Denied sends the user to the app settings. Any other state is only
    // logged.
    val onEnableCamera = {
        when (permissionState) {
            is PermissionState.NotRequested -> {
                services.permissionService.requestCameraPermission { }
            }
            is PermissionState.Denied -> {
                services.permissionService.openAppSettings()
            }
            else -> {
                Timber.e("Unexpected permission state. Please try again.")
            }
        }
    }
    Box(
        modifier = modifier.background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Default.CameraAlt,
                contentDescription = "Camera Unavailable",
                modifier = Modifier.size(64.dp),
                tint = Color.White,
            )

            Button(
                onClick = onEnableCamera,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = StyleDefinitions.COLOR_LB_YELLOW,
                    contentColor = Color.Black,
                ),
            ) {
                Text(text = "Enable camera")
            }
        }
    }
}

@Composable
fun CameraPreviewUnavailableDueCameraError(
    services: DefaultServices,
    modifier: Modifier = Modifier,
) {
    // This cast requires the composition's context to be a ComponentActivity; any other context
    // throws a ClassCastException here.
    val activity = LocalContext.current as ComponentActivity
    // The retry hands the activity to the camera service. This screen stays until the service
    // reports previewing or clears its init-exception flag.
    val onRetryCamera = {
        services.cameraService.retryInitializeCamera(activity)
    }
    Box(
        modifier = modifier.background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Default.CameraAlt,
                contentDescription = "Camera Unavailable",
                modifier = Modifier.size(64.dp),
                tint = Color.White,
            )
            Text(
                text = "Unable to open Camera",
                color = CameraViewModel.COLOR_FOREGROUND,
                fontSize = 24.sp,
                fontWeight = FontWeight.Medium,
            )
            Button(
                onClick = onRetryCamera,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = StyleDefinitions.COLOR_LB_YELLOW,
                    contentColor = Color.Black,
                ),
            ) {
                Text(text = "Retry")
            }
        }
    }
}
