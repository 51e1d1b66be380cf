/*
 * Tracks camera, audio and legacy storage permission states as flows and runs runtime permission
 * requests through activity result launchers. setUp must run before any request or
 * openAppSettings, because it binds the activity and registers the launchers they use. A request
 * records the permission as asked in user preferences, launches the system dialog and parks the
 * caller's callback in pendingResults. onPermissionResult later hands the outcome to that callback
 * and refreshes all three flows. State is also refreshed whenever the app process resumes, which
 * picks up changes made in system settings.
 */
package com.fendaro.photographer.services

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.fendaro.photographer.MainActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

class DefaultPermissionService(
    private val context: Context,
    private val userPreferenceService: DefaultUserPreferenceService
) : DefaultLifecycleObserver {

    private val _cameraPermission = MutableStateFlow<PermissionState>(PermissionState.NotRequested)
    val cameraPermission: StateFlow<PermissionState> = _cameraPermission.asStateFlow()

    private val _recordAudioPermission = MutableStateFlow<PermissionState>(PermissionState.NotRequested)
    val recordAudioPermission: StateFlow<PermissionState> = _recordAudioPermission.asStateFlow()

    private val _writeExternalStoragePermission = MutableStateFlow<PermissionState>(PermissionState.NotRequested)
    val writeExternalStoragePermission: StateFlow<PermissionState> = _writeExternalStoragePermission.asStateFlow()

    /**
     * Keyed by manifest permission string and holds one callback per permission, so a second
     * request made before the result arrives replaces the first callback.
     */
    private val pendingResults: MutableMap<String, (PermissionState) -> Unit> = mutableMapOf()

    private lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var audioPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var storagePermissionLauncher: ActivityResultLauncher<String>

    private lateinit var activity: MainActivity

    /**
     * Observing the process lifecycle rather than the activity's means onResume fires when the app
     * as a whole returns to the foreground.
     */
    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        updatePermissions()
    }

    /**
     * Must be called before the activity is started, because the Activity Result API only allows
     * registerForActivityResult during initialization and throws if it is called later.
     */
    fun setUp(activity: MainActivity) {
        this.activity = activity

        PermissionType.entries.forEach { type ->
            when (type) {
                PermissionType.CAMERA -> {
                    cameraPermissionLauncher = activity.registerForActivityResult(
                        ActivityResultContracts.RequestPermission()
                    ) { isGranted ->
                        onPermissionResult(type.toManifest, isGranted)
                    }
                }

                PermissionType.WRITE_EXTERNAL_STORAGE -> {
                    // Only requested up to Build.VERSION_CODES.P
                    storagePermissionLauncher = activity.registerForActivityResult(
                        ActivityResultContracts.RequestPermission()
                    ) { isGranted ->
                        onPermissionResult(type.toManifest, isGranted)
                    }
                }

                PermissionType.RECORD_AUDIO -> {
                    audioPermissionLauncher = activity.registerForActivityResult(
                        ActivityResultContracts.RequestPermission()
                    ) { isGranted ->
                        onPermissionResult(type.toManifest, isGranted)
                    }
                }
            }
        }

        updatePermissions()
    }

    private fun updatePermissions() {
        _cameraPermission.value =
            getPermissionState(
                PermissionType.CAMERA.toManifest
            )
        _recordAudioPermission.value =
            getPermissionState(
                PermissionType.RECORD_AUDIO.toManifest
            )
        // Storage is only checked up to Android 9 (API 28). Later versions report it as Granted
        // without asking.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            _writeExternalStoragePermission.value =
                getPermissionState(
                    PermissionType.WRITE_EXTERNAL_STORAGE.toManifest
                )
        } else {
            _writeExternalStoragePermission.value =
                PermissionState.Granted
        }
    }

    /**
     * Uses the asked set kept in preferences to tell denied from never asked, since the system
     * check alone only says granted or not. For example, camera not granted with CAMERA in the set
     * gives Denied, and without it gives NotRequested.
     */
    private fun getPermissionState(permission: String): PermissionState {
        return when {
            ContextCompat.checkSelfPermission(
                context, permission
            ) == PackageManager.PERMISSION_GRANTED -> {
                PermissionState.Granted
            }

            userPreferenceService.askedForPermission.value.contains(permission) -> {
                PermissionState.Denied
            }

            else -> {
                PermissionState.NotRequested
            }
        }

    }

    fun requestCameraPermission(onResult: (PermissionState) -> Unit) {
        requestPermission(PermissionType.CAMERA.toManifest, onResult)
    }

    fun requestRecordAudioPermission(onResult: (PermissionState) -> Unit) {
        requestPermission(PermissionType.RECORD_AUDIO.toManifest, onResult)
    }

    /**
     * Below API 29 this makes a real request. Otherwise the callback gets Granted at once,
     * matching updatePermissions.
     */
    fun requestWriteExternalStoragePermission(onResult: (PermissionState) -> Unit) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            requestPermission(PermissionType.WRITE_EXTERNAL_STORAGE.toManifest, onResult)
        } else {
            onResult(PermissionState.Granted)
        }
    }

    private fun requestPermission(
        permission: String, onResult: (PermissionState) -> Unit
    ) {
        val permissionState = getPermissionState(permission)

        // An already granted permission answers immediately and touches neither the asked set nor
        // a launcher.
        if (permissionState == PermissionState.Granted) {
            onResult(permissionState)
        } else {
            // The permission is marked as asked before launching, so once the dialog closes
            // without a grant, getPermissionState reports Denied rather than NotRequested.
            userPreferenceService.askedForPermission.value =
                userPreferenceService.askedForPermission.value + permission
            when (permission) {
                Manifest.permission.CAMERA -> cameraPermissionLauncher.launch(permission)
                Manifest.permission.RECORD_AUDIO -> audioPermissionLauncher.launch(permission)
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> storagePermissionLauncher.launch(
                    permission
                )

                else -> Timber.e("Unsupported permission: $permission")
            }
            // Storing the callback after launch works because the result arrives later through the
            // launcher callback registered in setUp.
            pendingResults[permission] = onResult
        }
    }

    /**
     * Called by the launchers from setUp. Removing the callback makes it run at most once per
     * request.
     */
    private fun onPermissionResult(permission: String, isGranted: Boolean) {
        val state = if (isGranted) PermissionState.Granted else PermissionState.Denied
        pendingResults.remove(permission)?.invoke(state)
        updatePermissions()
    }

    /**
     * Opens this app's system details page, where the user can grant a denied permission. The
     * change is picked up by onResume when the app returns.
     */
    fun openAppSettings() {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)
            activity.startActivity(this)
        }
    }
}
