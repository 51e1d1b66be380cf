/*
 * An empty hook drawn above the camera preview, currently adding no content.
 */
package com.fendaro.photographer.scenes.camera.ui

import androidx.compose.runtime.Composable
import com.fendaro.photographer.DefaultServices

@Composable
fun CameraPreviewOverride(services: DefaultServices) {
    // No additional preview content
}
