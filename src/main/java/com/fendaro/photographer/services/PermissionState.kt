/*
 * Tracks whether a permission was never requested, granted or denied.
 */
package com.fendaro.photographer.services

sealed class PermissionState {
    object NotRequested : PermissionState()
    object Granted : PermissionState()
    object Denied : PermissionState()
}
