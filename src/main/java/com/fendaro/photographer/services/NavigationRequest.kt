/*
 * Navigation commands: go back one step, return to the camera, or open given content.
 */
package com.fendaro.photographer.services

import com.fendaro.photographer.scenes.NavigationContent

sealed class NavigationRequest {
    object Back : NavigationRequest()
    object BackToCamera : NavigationRequest()
    data class To(val content: NavigationContent) : NavigationRequest()
}
