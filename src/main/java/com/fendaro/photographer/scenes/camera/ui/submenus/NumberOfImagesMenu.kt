/*
 * Renders the camera submenu for choosing how many images a capture takes: a single image, a
 * series, or until stopped. The numberOfImages preference is collected as Compose state, so each
 * button's highlight follows the stored value and the menu recomposes whenever it changes. Three
 * big circle buttons switch between the modes. While the stored value is a series, a grid of
 * specific series counts appears below them, and each entry writes its own value back to the same
 * preference.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AllInclusive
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
import com.fendaro.photographer.services.models.preferences.NumberOfImages

@Composable
fun NumberOfImagesMenu(services: DefaultServices, cameraViewModel: CameraViewModel) {
    // Reading state.value anywhere below ties this composable to the preference, so any write
    // (from these buttons or elsewhere) triggers recomposition with fresh selection flags.
    val state = services.preferencesService.numberOfImages.observable.collectAsState()

    // The items are rebuilt on every recomposition, even while the grid is hidden. Selection is
    // plain equality with the current value, so at most one count is marked, assuming seriesValues
    // has no duplicates. Each click stores the value before sending the analytics event.
    val seriesButtonItems = NumberOfImages.seriesValues.map { numberOfImages ->
        CameraGridMenuItem(
            text = numberOfImages.shortTextRepresentation,
            icon = numberOfImages.icon,
            isSelected = numberOfImages == state.value,
            onClick = {
                services.preferencesService.numberOfImages.value = numberOfImages
                services.analyticsService.track(TrackingKey.numberOfImages)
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
            submenu = CameraSubmenu.NUMBER_OF_IMAGES
        )
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // All three mode buttons write the same preference object and differ only in the value
            // they store, the flag that marks them selected, and the tracking key they report.
            CameraToolbarBigCirclePreferenceButton(
                services = services,
                preference = services.preferencesService.numberOfImages,
                value = NumberOfImages.single,
                isSelected = state.value.isSingle,
                stickyIcon = null,
                trackingKey = TrackingKey.numberOfImagesSingle
            )
            // Tapping this button stores NumberOfImages.defaultValue, yet its highlight uses
            // isSeries. It therefore stays selected after a different count is chosen in the grid
            // below.
            CameraToolbarBigCirclePreferenceButton(
                services = services,
                preference = services.preferencesService.numberOfImages,
                value = NumberOfImages.defaultValue,
                isSelected = state.value.isSeries,
                stickyIcon = null,
                trackingKey = TrackingKey.numberOfImages
            )
            // This is the only mode button given a sticky icon; the other two pass null.
            CameraToolbarBigCirclePreferenceButton(
                services = services,
                preference = services.preferencesService.numberOfImages,
                value = NumberOfImages.untilStopped,
                isSelected = state.value.isInfinite,
                stickyIcon = Icons.Outlined.AllInclusive,
                trackingKey = TrackingKey.numberOfImagesInfinite
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Series counts are only offered while a series is selected
        if (state.value.isSeries) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(CameraViewModel.COLOR_SUBMENU_GROUP_BACKGROUND)
                    .padding(4.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The column count is capped at three. For example, two series values give two
                // columns, while five values give three columns spread over two rows.
                CameraGridMenu(
                    services = services,
                    cameraViewModel = cameraViewModel,
                    items = seriesButtonItems,
                    columns = minOf(seriesButtonItems.size, 3)
                )
            }
        }
    }
}
