/*
 * Builds the camera screen's top bar: a black 42 dp strip holding a row of four controls, with a
 * progress bar drawn over them. Flash, sound and grid values are read from preference observables
 * and collected as Compose state, so a preference change recomposes the bar and updates icons and
 * selection. Flash and sound are passed as submenu items to CameraTopMenuSubmenuButton, while grid
 * toggles its preference in place and settings navigates away.
 */
package com.fendaro.photographer.scenes.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.NavigationContent
import com.fendaro.photographer.scenes.camera.CameraSubmenu
import com.fendaro.photographer.scenes.camera.CameraSubmenuItem
import com.fendaro.photographer.scenes.camera.CameraViewModel
import com.fendaro.photographer.scenes.camera.ui.buttons.CameraTopMenuButton
import com.fendaro.photographer.scenes.camera.ui.buttons.CameraTopMenuSubmenuButton
import com.fendaro.photographer.services.models.TrackingKey

@Composable
fun CameraTopToolbar(
    services: DefaultServices,
    viewModel: CameraViewModel,
    modifier: Modifier = Modifier
) {
    val shouldShowGrid by services.preferencesService.shouldShowGrid.observable.collectAsState()
    val flash by services.preferencesService.flash.observable.collectAsState()
    // Rebuilt on each recomposition, so the item's icon always follows the current flash
    // preference.
    val flashMenuItem = CameraSubmenuItem(CameraSubmenu.FLASH, null, flash.icon)
    val shouldPlaySound by services.preferencesService.shouldPlaySoundBeforeEachPhoto.observable.collectAsState()
    // The icon is VolumeUp when sound before each photo is on and VolumeOff when it is off.
    val soundMenuItem = CameraSubmenuItem(CameraSubmenu.SOUND, null, if (shouldPlaySound) Icons.AutoMirrored.Outlined.VolumeUp else Icons.AutoMirrored.Outlined.VolumeOff)

    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .height(42.dp)
            .background(Color.Black)
    ) {
        // The caller's modifier goes on this Row, not the Box, so the outer height and black
        // background stay fixed whatever the caller passes.
        Row(
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
            modifier = modifier
                .fillMaxSize()
        ) {
            CameraTopMenuSubmenuButton(services, viewModel, flashMenuItem)
            CameraTopMenuSubmenuButton(services, viewModel, soundMenuItem)
            // The button's selected state mirrors the grid preference. Toggling it recomposes this
            // bar with the new value, and the analytics event is tracked after the toggle.
            CameraTopMenuButton(services, viewModel, "Grid", hideTitle = null, isSelected = shouldShowGrid, icon = Icons.Outlined.Window) {
                services.preferencesService.shouldShowGrid.toggle()
                services.analyticsService.track(TrackingKey.gridToggled)
            }
            // Settings is never shown as selected and its title is hidden.
            CameraTopMenuButton(services, viewModel, "Settings", hideTitle = true, isSelected = false, icon = Icons.Outlined.Menu) {
                services.navigationService.navigateTo(NavigationContent.Settings)
            }
        }

        // Because it is declared after the Row inside the same Box, the progress bar stacks on top
        // of the buttons and fills the whole 42 dp area.
        AnimatedProgressBar(services, modifier = Modifier.fillMaxSize())
    }
}
