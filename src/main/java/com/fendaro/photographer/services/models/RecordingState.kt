/*
 * Lists the recording lifecycle states; toString gives the lowercase name, and only RECORDING
 * counts as recording.
 */
package com.fendaro.photographer.services.models

import java.util.Locale

enum class RecordingState {
    STOPPED,
    PAUSED,
    STARTING,
    RECORDING;

    override fun toString(): String {
        return this.name.lowercase(Locale.ROOT)
    }

    val isRecording: Boolean
        get() = this == RECORDING
}
