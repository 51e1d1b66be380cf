/*
 * Renders the scheduling submenu: a header above a grid holding one button per entry of
 * Frequency.normals, with the button whose frequency equals the current preference marked as
 * selected. Tapping a button writes that frequency into the preference and sends a tracking event.
 * The selection is not held locally but read back from the preference's observable, so the
 * highlight moves when the preference changes.
 */
package com.fendaro.photographer.scenes.camera.ui.submenus

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.min

import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.camera.CameraSubmenu
import com.fendaro.photographer.scenes.camera.CameraViewModel
import com.fendaro.photographer.scenes.camera.ui.CameraGridMenu
import com.fendaro.photographer.scenes.camera.ui.CameraSubmenuHeader
import com.fendaro.photographer.scenes.camera.ui.buttons.CameraGridMenuItem
import com.fendaro.photographer.services.models.TrackingKey
import com.fendaro.photographer.services.models.preferences.Frequency

@Composable
fun SchedulingModeMenu(services: DefaultServices, cameraViewModel: CameraViewModel) {

    val frequencyPreference = services.preferencesService.frequency
    // collectAsState subscribes to the observable, so any write to the preference, here or
    // elsewhere, recomposes this menu and rebuilds the items below.
    val selectedFrequency by frequencyPreference.observable.collectAsState()

    // Items are rebuilt on every recomposition, and the selected flag is an equality check against
    // the collected value.
    val frequencyItems = Frequency.normals.map { frequency ->
        CameraGridMenuItem(
            frequency.mediumTextRepresentation,
            null,
            frequency == selectedFrequency,
            onClick = {
                frequencyPreference.value = frequency
                services.analyticsService.track(
                    trackingKey = TrackingKey.frequency
                )
            }
        )
    }

    Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
        CameraSubmenuHeader(services, cameraViewModel, CameraSubmenu.SCHEDULING)
        Spacer(Modifier.height(16.dp))
        CameraGridMenu(
            services = services,
            cameraViewModel = cameraViewModel,
            items = frequencyItems,
            columns = min(frequencyItems.size, 5)
        )
    }
}
