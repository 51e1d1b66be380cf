/*
 * Tracks which camera submenu is open and exposes it as a read-only StateFlow. Tapping a submenu
 * toggles it. Dismissing, tapping the preview, or starting a recording closes it. When created, it
 * starts two collectors in viewModelScope, so both stop when the view model is cleared. One closes
 * submenus when recording starts, and the other turns rotation listening on or off as navigation
 * enters or leaves the camera route. Each instance also stores itself in a weak reference that
 * currentInstance reads.
 */
package com.fendaro.photographer.scenes.camera

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.NavigationContent

import java.lang.ref.WeakReference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CameraViewModel(
    private val services: DefaultServices,
): ViewModel() {

    // MARK: - Public Members
    private val _activeSubmenu = MutableStateFlow<CameraSubmenu?>(null)
    /**
     * Null means no submenu is open, and only the action methods and init collectors change it.
     */
    val activeSubmenu = _activeSubmenu.asStateFlow()

    // MARK: - Init
    init {
        // Each new instance overwrites this reference, so currentInstance reports the most
        // recently created view model.
        weakInstance = WeakReference(this)
        viewModelScope.launch {
            // Only a true value closes the open submenu, and a false value leaves it as it is.
            services.recordingService.isRecording.collect {
                if (it) {
                    _activeSubmenu.value = null
                }
            }
        }
        viewModelScope.launch {
            // Rotation listening is on only while the destination equals the camera route, and any
            // other destination turns it off.
            services.navigationService.currentDestination.collect {
                if (it == NavigationContent.Camera.route) {
                    services.rotationService.startListening()
                } else {
                    services.rotationService.stopListening()
                }
            }
        }
    }

    // MARK: - Actions
    fun didTapCameraSubmenu(submenu: CameraSubmenu) {
        // Every branch acts the same way: if the tapped submenu is already open it closes and the
        // method returns. For example, with FLASH open, tapping FLASH gives null, while tapping
        // SOUND falls through and opens SOUND.
        when (submenu) {
            CameraSubmenu.FLASH -> {
                if (_activeSubmenu.value == submenu) {
                    _activeSubmenu.value = null
                    return
                }
            }
            CameraSubmenu.SOUND -> {
                if (_activeSubmenu.value == submenu) {
                    _activeSubmenu.value = null
                    return
                }
            }
            CameraSubmenu.INITIAL_TIMER_DELAY -> {
                if (_activeSubmenu.value == submenu) {
                    _activeSubmenu.value = null
                    return
                }
            }
            CameraSubmenu.SCHEDULING -> {
                if (_activeSubmenu.value == submenu) {
                    _activeSubmenu.value = null
                    return
                }
            }
            CameraSubmenu.NUMBER_OF_IMAGES -> {
                if (_activeSubmenu.value == submenu) {
                    _activeSubmenu.value = null
                    return
                }
            }
            CameraSubmenu.SCREEN_SETTINGS -> {
                if (_activeSubmenu.value == submenu) {
                    _activeSubmenu.value = null
                    return
                }
            }
        }

        _activeSubmenu.value = submenu
    }

    fun didTapDismiss(submenu: CameraSubmenu) {
        _activeSubmenu.value = null
    }

    fun didTapCameraPreview() {
        _activeSubmenu.value = null
    }

    companion object {
        val BIG_CIRCLE_BUTTON_SIZE: Dp = 50.dp
        /**
         * Button and group backgrounds are semi-transparent black, at 0.8 and 0.25 alpha.
         */
        val COLOR_SUBMENU_BUTTON_BACKGROUND = Color.Black.copy(alpha = 0.8f)
        val COLOR_SUBMENU_GROUP_BACKGROUND = Color.Black.copy(alpha = 0.25f)
        val COLOR_TOP_TOOLBAR_CIRCLE = Color(0xff222222)
        val COLOR_FOREGROUND = Color.White
        private var weakInstance: WeakReference<CameraViewModel>? = null
        /**
         * Returns null before any instance exists or once the last one has been garbage collected.
         */
        fun currentInstance():CameraViewModel? {
            return weakInstance?.get()
        }
    }
}
