/*
 * Serializable choice of back or front camera, where toggled returns the opposite side.
 */
package com.fendaro.photographer.services.models.preferences

import kotlinx.serialization.Serializable

@Serializable
enum class CameraSide {
    BACK,
    FRONT;

    fun toggled(): CameraSide {
        return when (this) {
            BACK -> FRONT
            FRONT -> BACK
        }
    }
}
