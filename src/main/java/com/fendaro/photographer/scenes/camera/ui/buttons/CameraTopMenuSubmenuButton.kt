/*
 * Draws one camera top-menu button for a submenu item, highlighted while that item's submenu is
 * the view model's active one; tapping it hands the submenu to didTapCameraSubmenu.
 */
package com.fendaro.photographer.scenes.camera.ui.buttons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState

import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.camera.CameraSubmenuItem
import com.fendaro.photographer.scenes.camera.CameraViewModel

@Composable
fun CameraTopMenuSubmenuButton(
    services: DefaultServices,
    cameraViewModel: CameraViewModel,
    item: CameraSubmenuItem,
) {
    // Collecting activeSubmenu as state recomposes the button whenever the active submenu changes,
    // so the highlight follows it by equality with item.submenu.
    val isSelected =
        cameraViewModel.activeSubmenu.collectAsState().value == item.submenu

    // A missing item icon falls back to an empty outlined box.
    CameraTopMenuButton(
        services = services,
        cameraViewModel = cameraViewModel,
        contentDescription = item.submenu.contentDescription,
        isEnabled = null,
        isSelected = isSelected,
        icon = item.icon ?: Icons.Outlined.CheckBoxOutlineBlank,
        onClick = {
            cameraViewModel.didTapCameraSubmenu(item.submenu)
        }
    )
}
