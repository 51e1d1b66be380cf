/*
 * Turns a CapturePhotoRequest into a CapturePhotoResult. takePhoto reads the ImageCapture and
 * active camera that the camera service currently holds, builds MediaStore content values and
 * mirroring metadata, then bridges the callback-based takePicture into a suspension. The save
 * callback runs on the camera service's executor. The database insert is launched in the service's
 * own scope, and the coroutine resumes only after that insert returns. Each failure path that is
 * handled here logs with the request id and resumes or returns with a Failure carrying a
 * CapturePhotoError.
 */
package com.fendaro.photographer.services

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import com.fendaro.photographer.services.database.MediaItemCollection
import com.fendaro.photographer.services.extensions.cameraSide
import com.fendaro.photographer.services.models.CapturePhotoError
import com.fendaro.photographer.services.models.CapturePhotoRequest
import com.fendaro.photographer.services.models.CapturePhotoResult
import com.fendaro.photographer.services.models.Configurations
import com.fendaro.photographer.services.models.preferences.CameraSide
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * Takes photos with the camera service's ImageCapture, saves them as JPEGs into the MediaStore and
 * adds them to the database.
 */
class DefaultCapturePhotoService(
    private val context: Context,
    private val scope: CoroutineScope,
    private val cameraService: DefaultCameraService,
    private val mediaItemDataSourceService: DefaultMediaItemDataSourceService,
    private val preferencesService: DefaultUserPreferenceService,
) {

    /**
     * Suspends until the photo is saved and added to the collection request.mediaCollectionId, or
     * until the capture fails.
     */
    suspend fun takePhoto(request: CapturePhotoRequest): CapturePhotoResult {
        // Both inputs are read once per call from the camera service's state flows; when either is
        // null the method returns before anything is written to the MediaStore.
        val imageCapture = cameraService.imageCapture.value ?: run {
            Timber.e("Capture photo service: Error: No image capture (request id: ${request.id})")
            return CapturePhotoResult.Failure(CapturePhotoError.ImageCaptureNotAvailable)
        }
        val activeCamera = cameraService.activeCamera.value ?: run {
            Timber.e("Capture photo service: Error: No active camera (request id: ${request.id})")
            return CapturePhotoResult.Failure(CapturePhotoError.CameraNotAvailable)
        }

        // These values describe the MediaStore row that ImageCapture creates, named after
        // request.fileName.
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, request.fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH exists from Android 10 on; older versions keep the default folder.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + Configurations.PHOTO_STORE_LB_FOLDER_NAME)
            }
        }

        // Selfies are mirrored only while the user keeps mirroring on.
        val metadata = ImageCapture.Metadata().apply {
            // The preference is read at capture time, so a change applies from the next photo on.
            isReversedHorizontal = activeCamera.cameraSide() == CameraSide.FRONT &&
                    preferencesService.shouldMirrorSelfies.value
        }

        // Saving through the content resolver into the external images collection lets
        // ImageCapture insert the MediaStore entry itself and report its uri back.
        val outputFileOptions = ImageCapture.OutputFileOptions
            .Builder(context.contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            .setMetadata(metadata)
            .build()

        // Suspends until a callback resumes the continuation; on every shown path each callback
        // resumes it once.
        return suspendCancellableCoroutine { continuation ->
            imageCapture.takePicture(
                outputFileOptions,
                cameraService.cameraExecutor,
                object : ImageCapture.OnImageSavedCallback {
                    // Runs on cameraService.cameraExecutor, not on the thread that called
                    // takePhoto.
                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        val savedUri = outputFileResults.savedUri
                        // Without a uri there is nothing to add to the database, so a null
                        // savedUri is reported as a failure.
                        if (savedUri == null) {
                            Timber.e("Capture photo service: Error: Saved uri is null (request id: ${request.id})")
                            continuation.resume(CapturePhotoResult.Failure(CapturePhotoError.SavedURIIsNull))
                            return
                        }

                        Timber.i("Capture photo service: Photo saved (request id: ${request.id})")
                        // Added in the service's scope, so a saved photo still reaches the database
                        // when the session is stopped meanwhile.
                        scope.launch {
                            // An empty collection given request.mediaCollectionId tells the data
                            // source which collection the new item joins.
                            mediaItemDataSourceService.addAsNewMediaItems(
                                uris = listOf(savedUri),
                                collection = MediaItemCollection.makeEmpty().copy(id = request.mediaCollectionId)
                            )
                            // Resuming only after addAsNewMediaItems returns means a caller that
                            // gets Success sees the insert already done.
                            continuation.resume(CapturePhotoResult.Success(request, savedUri))
                        }
                    }

                    // Every capture error maps to CaptureFailed; the exception itself goes only to
                    // the log.
                    override fun onError(exception: ImageCaptureException) {
                        Timber.e(exception, "Capture photo service: Error: Capture failed (request id: ${request.id})")
                        continuation.resume(CapturePhotoResult.Failure(CapturePhotoError.CaptureFailed))
                    }
                }
            )
        }
    }
}
