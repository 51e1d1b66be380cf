/*
 * Builds the camera screen's bottom bar from three user preferences: initial timer delay,
 * scheduling frequency and number of images. Each preference's observable is collected as Compose
 * State, so a change to any of them recomposes this function and rebuilds the labels and icons.
 * The three values become submenu items in a fixed order, and each item is drawn as a button in a
 * horizontal lazy row that shares the same services and view model.
 */
package com.fendaro.photographer.scenes.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.camera.CameraSubmenu
import com.fendaro.photographer.scenes.camera.CameraSubmenuItem
import com.fendaro.photographer.scenes.camera.CameraViewModel
import com.fendaro.photographer.scenes.camera.ui.buttons.CameraBottomMenuButton
import com.fendaro.photographer.services.models.preferences.Frequency
import com.fendaro.photographer.services.models.preferences.InitialTimerDelay
import com.fendaro.photographer.services.models.preferences.NumberOfImages

/**
 * Composable function for displaying the bottom menu of the camera screen.
 *
 * @param services The default services used in the camera view.
 * @param cameraViewModel The view model responsible for camera operations.
 */
@Composable
fun CameraBottomMenu(services: DefaultServices, cameraViewModel: CameraViewModel) {
    val initialTimer = services.preferencesService.initialTimerDelay
    // collectAsState() with no initial value only exists for StateFlow, so observable must be one,
    // and its current value is read without waiting.
    val initialTimerDelayState: State<InitialTimerDelay> = initialTimer.observable.collectAsState()
    
    val frequency = services.preferencesService.frequency
    val frequencyState: State<Frequency> = frequency.observable.collectAsState()

    val numberOfImages = services.preferencesService.numberOfImages
    val numberOfImagesState: State<NumberOfImages> = numberOfImages.observable.collectAsState()

    // Rebuilt on every recomposition, and this order is the order on screen; the timer item passes
    // null where the other two pass an icon.
    val cameraSubmenuItems = listOf(
        CameraSubmenuItem(CameraSubmenu.INITIAL_TIMER_DELAY, initialTimerDelayState.value.submenuToolbarTitleRepresentation, null),
        CameraSubmenuItem(CameraSubmenu.SCHEDULING, frequencyState.value.shortTextRepresentation, frequencyState.value.icon),
        CameraSubmenuItem(CameraSubmenu.NUMBER_OF_IMAGES, numberOfImagesState.value.shortTextRepresentation, numberOfImagesState.value.icon)
    )
    

    // Background comes after padding, so only the inner 44dp of the 48dp height (48 minus 2 top
    // and 2 bottom) is painted black.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .padding(vertical = 2.dp)
            .background(Color.Black),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each button receives the shared services and view model, plus its own item with the
        // submenu it stands for.
        items(cameraSubmenuItems) { item ->
            CameraBottomMenuButton(
                services = services,
                viewModel = cameraViewModel,
                item = item
            )
        }

    }
}
