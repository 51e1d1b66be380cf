/*
 * Renders the sound submenu: a header and one toggle that turns the beep before each photo on or
 * off. The toggle's checked state lives in remembered local state, seeded from the preference
 * value only on first composition and never observed afterwards. Each toggle change updates both
 * that local state and the preference, which keeps the two in step as long as nothing else writes
 * the preference while the menu is shown.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.camera.CameraSubmenu
import com.fendaro.photographer.scenes.camera.CameraViewModel
import com.fendaro.photographer.scenes.camera.ui.CameraSubmenuHeader
import com.fendaro.photographer.scenes.camera.ui.buttons.CameraSubmenuToggle
import com.fendaro.photographer.services.models.preferences.Frequency

@Composable
fun SoundMenu(services: DefaultServices, cameraViewModel: CameraViewModel) {

    // remember keeps the initial read, so the preference's .value is read only when this
    // composable first enters composition, not on later recompositions.
    val (shouldPlaySound, setShouldPlaySound) = remember { mutableStateOf(services.preferencesService.shouldPlaySoundBeforeEachPhoto.value) }
    Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
        CameraSubmenuHeader(services, cameraViewModel, CameraSubmenu.SOUND)
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            CameraSubmenuToggle(
                title = "Before each photo",
                subtitle = "Beeps before each new photo when doing "+ Frequency.minFrequencyForBeforeEachPhotoSound.shortTextRepresentation + " (or longer) frequency.",
                isChecked = shouldPlaySound,
                onToggleChange = {
                    setShouldPlaySound(it)
                    services.preferencesService.shouldPlaySoundBeforeEachPhoto.value = it
                },
                modifier = Modifier
            )
        }
    }
}
