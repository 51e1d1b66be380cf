/*
 * Renders the camera submenu for picking the initial timer delay, reading the current value from
 * the preferences service as Compose state so the menu recomposes when it changes. A header sits
 * above two big circular buttons that switch between no delay and the default time-based delay.
 * While the stored value is wait-based, a grid of every wait-based option appears below them. Grid
 * taps write the chosen option straight back to the same preference and log an analytics event,
 * and that preference in turn drives every selection highlight here.
 */
package com.fendaro.photographer.scenes.camera.ui.submenus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.camera.CameraSubmenu
import com.fendaro.photographer.scenes.camera.CameraViewModel
import com.fendaro.photographer.scenes.camera.ui.CameraGridMenu
import com.fendaro.photographer.scenes.camera.ui.CameraSubmenuHeader
import com.fendaro.photographer.scenes.camera.ui.buttons.CameraGridMenuItem
import com.fendaro.photographer.scenes.camera.ui.buttons.CameraToolbarBigCirclePreferenceButton
import com.fendaro.photographer.services.models.TrackingKey
import com.fendaro.photographer.services.models.preferences.InitialTimerDelay

@Composable
fun InitialTimerDelayMenu(
    services: DefaultServices,
    cameraViewModel: CameraViewModel
) {
    // collectAsState subscribes to the preference's observable, and reading .value during
    // composition makes each later change recompose this menu.
    val initialTimerDelay = services.preferencesService.initialTimerDelay.observable.collectAsState()
    // Grid items are built from InitialTimerDelay.waitBased on every composition, even while the
    // grid is hidden. An option is highlighted when it equals the stored value.
    val gridItems = InitialTimerDelay.waitBased.map {
        CameraGridMenuItem(
            text = it.selectorButtonTitleRepresentation,
            icon = null,
            isSelected = it == initialTimerDelay.value,
            onClick = {
                services.preferencesService.initialTimerDelay.value = it
                services.analyticsService.track(TrackingKey.initialTimerDelay)
            }
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CameraSubmenuHeader(
            services = services,
            cameraViewModel = cameraViewModel,
            submenu = CameraSubmenu.INITIAL_TIMER_DELAY
        )
        Spacer(modifier = Modifier.height(16.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // This button passes NO_DELAY when tapped, but it is highlighted whenever the stored
            // value reports isInstant, not only when the value equals NO_DELAY.
            CameraToolbarBigCirclePreferenceButton(
                services = services,
                preference = services.preferencesService.initialTimerDelay,
                value = InitialTimerDelay.NO_DELAY,
                isSelected = initialTimerDelay.value.isInstant,
                trackingKey = TrackingKey.initialInstantToggled
            )

            // Tapping this button stores defaultTimeBasedValue, but it stays highlighted for any
            // wait-based value, so choosing another option in the grid keeps it marked as
            // selected.
            CameraToolbarBigCirclePreferenceButton(
                services = services,
                preference = services.preferencesService.initialTimerDelay,
                value = InitialTimerDelay.defaultTimeBasedValue,
                isSelected = initialTimerDelay.value.isWaitBased,
                trackingKey = TrackingKey.initialWaitToggled
            )
        }
        Spacer(modifier = Modifier.height(8.dp))

        // The grid is composed only while the stored value is wait-based, so storing NO_DELAY
        // through the first button removes it on the next recomposition.
        if (initialTimerDelay.value.isWaitBased) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(CameraViewModel.COLOR_SUBMENU_GROUP_BACKGROUND)
                    .padding(4.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The column count is capped at 3: with 2 options it is 2, with 5 options it is 3.
                CameraGridMenu(
                    services = services,
                    cameraViewModel = cameraViewModel,
                    items = gridItems,
                    columns = minOf(gridItems.size, 3)
                )
            }
        }
    }
}
