/*
 * Builds the flash submenu of the camera screen: a FLASH header above a row of three large round
 * buttons for the OFF, ON and AUTO flash values. Each button gets the same flash preference from
 * the preferences service, the value it stands for and its own tracking key. The button itself
 * handles any selection, writing or tracking.
 */
package com.fendaro.photographer.scenes.camera.ui.submenus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.camera.CameraSubmenu
import com.fendaro.photographer.scenes.camera.CameraViewModel
import com.fendaro.photographer.scenes.camera.ui.CameraSubmenuHeader
import com.fendaro.photographer.scenes.camera.ui.buttons.CameraToolbarBigCirclePreferenceButton
import com.fendaro.photographer.services.models.TrackingKey
import com.fendaro.photographer.services.models.preferences.Flash

@Composable
fun FlashMenu(
    services: DefaultServices,
    cameraViewModel: CameraViewModel
) {
    // Subscribe to flash changes so the menu recomposes when the preference changes
    services.preferencesService.flash.observable.collectAsState()

    // The column fills the width inside 8dp of padding, and its top-start alignment keeps the
    // header flush left above the options.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CameraSubmenuHeader(services = services, cameraViewModel = cameraViewModel, CameraSubmenu.FLASH)

        // Leaves a fixed 16dp gap between the header and the row of flash options.
        Spacer(modifier = Modifier.height(16.dp))

        // SpaceEvenly splits the free width into equal gaps before, between and after the three
        // buttons, so they stay centred as a group at any width.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // The call order sets the on-screen order left to right: OFF, then ON, then AUTO, each
            // paired with its matching tracking key.
            CameraToolbarBigCirclePreferenceButton(
                services,
                services.preferencesService.flash,
                Flash.OFF,
                trackingKey = TrackingKey.flashToggledOff
            )
            CameraToolbarBigCirclePreferenceButton(
                services,
                services.preferencesService.flash,
                Flash.ON,
                trackingKey = TrackingKey.flashToggledOn
            )
            CameraToolbarBigCirclePreferenceButton(
                services,
                services.preferencesService.flash,
                Flash.AUTO,
                trackingKey = TrackingKey.flashToggledAuto
            )
        }
    }
}
