/*
 * Keeps still-photo flash, screen light and back torch in step with the active camera, the
 * recording state and the user's flash and frequency preferences. A screen flash is rebuilt from
 * the current main activity and published through a state flow that two other collectors read. One
 * collector sets the image capture's flash mode and screen flash for photos. Two more drive a
 * steady light while recording at a frequency too fast for quick flash: the screen flash on front
 * cameras and the torch on back cameras. Three of the four collectors run on a dispatcher built
 * from the camera service's executor.
 */
package com.fendaro.photographer.services

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import com.fendaro.photographer.MainActivity
import com.fendaro.photographer.services.extensions.asCoroutineDispatcher
import com.fendaro.photographer.services.extensions.cameraSide
import com.fendaro.photographer.services.models.DefaultScreenFlash
import com.fendaro.photographer.services.models.preferences.CameraSide
import com.fendaro.photographer.services.models.preferences.Flash
import com.fendaro.photographer.services.models.preferences.Frequency
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * All four collectors start in init, so building this object starts them, and they run until the
 * given scope is cancelled.
 */
class DefaultCameraLightService(
  private val context: Context,
  private val scope: CoroutineScope,
  private val activity: StateFlow<MainActivity?>,
  private val isRecording: StateFlow<Boolean>,
  private val cameraService: DefaultCameraService,
  private val userPreferenceService: DefaultUserPreferenceService,
) {

  /**
   * Stays null while no activity exists, which disables flash in the photo collector and the front
   * screen light.
   */
  private val screenFlash: MutableStateFlow<DefaultScreenFlash?> = MutableStateFlow(null)

  init {
    scope.launch(cameraService.cameraExecutor.asCoroutineDispatcher()) {
      // Sets imageCapture's flash mode and screen flash from the active camera, the image
      // capture and the user's flash and frequency settings.
      combine(
        screenFlash,
        cameraService.activeCamera,
        cameraService.imageCapture,
        userPreferenceService.flash.observable,
        userPreferenceService.frequency.observable,
      ) { liveScreenFlash, activeCamera, imageCapture, flash, frequency ->
        val captureState = Triple(liveScreenFlash, activeCamera, imageCapture)
        val flashSettings = Pair(flash, frequency)
        Pair(captureState, flashSettings)
      }.collect() { (captureState, flashSettings) ->
        val (liveScreenFlash, activeCamera, imageCapture) = captureState
        val (flash, frequency) = flashSettings

        // A missing screen flash turns flash off even on the back camera; for example, with no
        // activity the capture gets FLASH_MODE_OFF despite a back camera and an ON preference.
        if (activeCamera == null || imageCapture == null || liveScreenFlash == null) {
          imageCapture?.screenFlash = null
          imageCapture?.flashMode = ImageCapture.FLASH_MODE_OFF
          return@collect
        }

        val flashMode = determineFlashMode(activeCamera, flash, frequency)
        // The screen flash is assigned before the mode, so it is already in place when the capture
        // switches to FLASH_MODE_SCREEN, and it is detached for every other mode.
        imageCapture.screenFlash = if (flashMode == ImageCapture.FLASH_MODE_SCREEN) {
          liveScreenFlash
        } else {
          null
        }
        imageCapture.flashMode = flashMode
      }
    }

    scope.launch() {
      // Creates a new screen flash whenever the main activity instance changes.
      activity.collect() { mainActivity ->
        screenFlash.value = mainActivity?.let {
          DefaultScreenFlash(it)
        }
      }
    }

    scope.launch(cameraService.cameraExecutor.asCoroutineDispatcher()) {
      // This flow collection handles changes for front camera screen flash behavior. It requires
      // information on whether or not recording is happening and currently selected camera for
      // it to work correctly.
      combine(
        isRecording,
        screenFlash,
        cameraService.activeCamera,
        userPreferenceService.flash.observable,
        userPreferenceService.frequency.observable
      ) { recording, screenFlash, activeCamera, flash, frequency ->
        val cameraNeedsScreenFlash =
          activeCamera?.cameraSide() == CameraSide.FRONT && screenFlash != null

        // All three conditions must hold for the light: a front camera with a screen flash, a
        // frequency too fast for quick flash, and active recording; recording on the front camera
        // at a slow frequency yields (false, screenFlash).
        if (!cameraNeedsScreenFlash || !frequency.isTooFastToEnableQuickFlash || !recording) {
          return@combine Pair(false, screenFlash)
        }

        // ON and AUTO both keep the light on; only OFF leaves it cleared.
        return@combine when (flash) {
          Flash.OFF -> Pair(false, screenFlash)
          Flash.ON -> Pair(true, screenFlash)
          Flash.AUTO -> Pair(true, screenFlash)
        }
      }.distinctUntilChanged().collect() { (enableScreenFlashTorch, screenFlash) ->
        if (enableScreenFlashTorch) {
          // Because of distinctUntilChanged, apply or clear runs only when the flag or the screen
          // flash instance changes, not on every upstream emission.
          screenFlash?.apply(0L) {}
        } else {
          screenFlash?.clear()
        }
      }
    }

    scope.launch(cameraService.cameraExecutor.asCoroutineDispatcher()) {
      // This flow collection handles changes for rear camera torch behavior. It requires
      // information on whether or not recording is happening and currently selected camera for
      // it to work correctly.
      combine(
        isRecording,
        cameraService.activeCamera,
        userPreferenceService.flash.observable,
        userPreferenceService.frequency.observable,
      ) { recording, activeCamera, flash, frequency ->
        val cameraCanHaveTorch = activeCamera?.cameraSide() == CameraSide.BACK

        // Same rule as the front light, but it needs a back camera, and the camera itself is
        // carried along so the torch targets the current one.
        if (!cameraCanHaveTorch || !frequency.isTooFastToEnableQuickFlash || !recording) {
          return@combine Pair(false, activeCamera)
        }

        return@combine when (flash) {
          Flash.OFF -> Pair(false, activeCamera)
          Flash.ON -> Pair(true, activeCamera)
          Flash.AUTO -> Pair(true, activeCamera)
        }
      }.distinctUntilChanged().collect() { (enabled, activeCamera) ->
        if (activeCamera != null && activeCamera.cameraInfo.hasFlashUnit()) {
          // A null camera or one without a flash unit gets no torch call.
          setBackCameraTorch(enabled, activeCamera)
        }
      }
    }
  }

  /**
   * Too-fast frequency forces FLASH_MODE_OFF; otherwise OFF stays off, ON gives FLASH_MODE_ON on
   * the back and FLASH_MODE_SCREEN on the front, AUTO gives FLASH_MODE_AUTO on the back and
   * FLASH_MODE_SCREEN on the front, and an unknown side gives off; for example, AUTO on a front
   * camera returns FLASH_MODE_SCREEN.
   */
  private fun determineFlashMode(activeCamera: Camera?, flash: Flash, frequency: Frequency): Int {
    // Flash stays off when photos are taken too frequently.
    if (frequency.isTooFastToEnableQuickFlash) {
      return ImageCapture.FLASH_MODE_OFF
    }

    val cameraSide = activeCamera?.cameraSide()

    return when (flash) {
      Flash.OFF -> ImageCapture.FLASH_MODE_OFF
      Flash.ON -> {
        when (cameraSide) {
          null -> ImageCapture.FLASH_MODE_OFF
          CameraSide.BACK -> ImageCapture.FLASH_MODE_ON
          CameraSide.FRONT -> ImageCapture.FLASH_MODE_SCREEN
        }
      }

      Flash.AUTO -> {
        when (cameraSide) {
          null -> ImageCapture.FLASH_MODE_OFF
          CameraSide.BACK -> ImageCapture.FLASH_MODE_AUTO
          CameraSide.FRONT -> ImageCapture.FLASH_MODE_SCREEN
        }
      }
    }
  }

  private fun setBackCameraTorch(enabled: Boolean, camera: Camera) {
    // The torch can only be controlled on cameras with a flash unit.
    if (camera.cameraInfo.hasFlashUnit()) {
      camera.cameraControl.enableTorch(enabled)
    }
  }
}
