/*
 * Reads the view model's active submenu and, for the screen edge chosen by isTop, shows it in a
 * rounded, nearly opaque dark panel that slides in from and back out to that edge on a low-bounce
 * spring. The edge a submenu belongs to comes from its shouldShowOnTop result, so a container with
 * isTop true shows only top submenus and one with false shows only the rest. The panel's content
 * comes from a when over CameraSubmenu, which hands services and the view model to each menu's own
 * composable. The panel scrolls when its content is taller than the space available.
 */
package com.fendaro.photographer.scenes.camera.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.camera.CameraSubmenu
import com.fendaro.photographer.scenes.camera.CameraViewModel
import com.fendaro.photographer.scenes.camera.ui.submenus.FlashMenu
import com.fendaro.photographer.scenes.camera.ui.submenus.InitialTimerDelayMenu
import com.fendaro.photographer.scenes.camera.ui.submenus.NumberOfImagesMenu
import com.fendaro.photographer.scenes.camera.ui.submenus.SchedulingModeMenu
import com.fendaro.photographer.scenes.camera.ui.submenus.SoundMenu

/**
 * Shared container for camera submenus with animations
 * Handles positioning, animations, and common styling for all submenus
 */
@Composable
fun CameraSubmenuContainer(
    services: DefaultServices,
    cameraViewModel: CameraViewModel,
    isTop: Boolean
) {
    // Used twice, around the panel and again inside it, so the panel sits 2dp from the edges and
    // its content sits 4dp from them.
    val submenuPadding = 2.dp
    // An alpha of 0.95 lets whatever lies beneath the panel show through faintly.
    val backgroundColor = Color.DarkGray.copy(alpha = 0.95f)
    
    // Collect the active submenu state
    val activeSubmenu = cameraViewModel.activeSubmenu.collectAsState(null).value
    
    // Check if this submenu should be shown at this position
    val shouldShow = activeSubmenu != null && 
        ((isTop && activeSubmenu.shouldShowOnTop()) || (!isTop && !activeSubmenu.shouldShowOnTop()))
    
    // Animation spec for smooth transitions
    val springAnimation = spring<IntOffset>(
        dampingRatio = Spring.DampingRatioLowBouncy,
        stiffness = Spring.StiffnessLow
    )
    
    // During the exit slide the content is still recomposed with the current activeSubmenu, so the
    // panel renders whatever that value is by then while it leaves.
    AnimatedVisibility(
        visible = shouldShow,
        enter = if (isTop) {
            // The lambda receives the panel's full height, so negating it starts the panel one
            // height above its place, fully off the top edge. For example, a 300px panel starts at
            // -300 and springs to 0.
            slideInVertically(springAnimation, initialOffsetY = { -it }) // Slide down from top
        } else {
            slideInVertically(springAnimation, initialOffsetY = { it }) // Slide up from bottom
        },
        exit = if (isTop) {
            slideOutVertically(springAnimation, targetOffsetY = { -it }) // Slide up to top
        } else {
            slideOutVertically(springAnimation, targetOffsetY = { it }) // Slide down to bottom
        }
    ) {
        // This Box fills the whole area so that the inner panel's align can pin it to the top or
        // bottom edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(submenuPadding)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(if (isTop) Alignment.TopCenter else Alignment.BottomCenter)
                    .background(backgroundColor, RoundedCornerShape(8.dp))
            ) {
                // The scroll state is remembered only while the content stays composed, so a panel
                // that fully exits and reopens starts again at the top.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(submenuPadding)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Render the appropriate submenu content based on the active submenu
                    when (activeSubmenu) {
                        CameraSubmenu.FLASH -> {
                            FlashMenu(
                                services = services,
                                cameraViewModel = cameraViewModel
                            )
                        }
                        CameraSubmenu.SOUND -> {
                            SoundMenu(
                                services = services,
                                cameraViewModel = cameraViewModel
                            )
                        }
                        // With no content here, this submenu shows as a thin empty strip made only
                        // of padding and background.
                        CameraSubmenu.SCREEN_SETTINGS -> {
                            // Screen settings have no content here
                        }
                        CameraSubmenu.INITIAL_TIMER_DELAY -> {
                            InitialTimerDelayMenu(
                                services = services,
                                cameraViewModel = cameraViewModel
                            )
                        }
                        CameraSubmenu.SCHEDULING -> {
                            SchedulingModeMenu(
                                services = services,
                                cameraViewModel = cameraViewModel
                            )
                        }
                        CameraSubmenu.NUMBER_OF_IMAGES -> {
                            NumberOfImagesMenu(
                                services = services,
                                cameraViewModel = cameraViewModel
                            )
                        }
                        // This branch is required because activeSubmenu is nullable, and it is
                        // reached when the submenu is cleared while the exit animation is still
                        // running.
                        null -> {
                            // No menu is active
                        }
                    }
                }
            }
        }
    }
}
