/*
 * Lists two shutter button configurations, CAMERA and ONBOARDING, as a fixed choice.
 */
package com.fendaro.photographer.scenes.camera.ui.buttons

enum class ShutterButtonConfiguration {
    CAMERA, ONBOARDING
}
