/*
 * Holds app-wide constants and settings read from the Android context: the app label, the version
 * name and code, and whether the screen counts as a tablet. The name, version and tablet lookups
 * run lazily on first access and are then cached for each instance. Testing and debug-override
 * state are exposed as flows so observers can react to changes.
 */
package com.fendaro.photographer.services.models

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class Configurations(private val context: Context) {
    companion object {
        const val PHOTO_STORE_LB_FOLDER_NAME = "FendaRo"
        /**
         * Generated once per process when the companion object loads, so it changes on every app
         * launch.
         */
        val SEED: String = UUID.randomUUID().toString()
        const val TAG = "FendaRo"
        const val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"

        const val THUMBNAIL_SIZE = 128 // Thumbnail size
    }

    // Properties
    var isFirstTimeUsingApp = false
    var isFirstTimeUsingThisAppVersion = false
    var previousAppVersionUsed: Int? = null
    val productURL: String get() = "https://play.google.com/store/apps/details?id=com.fendaro.photographer"
    val twitterURL: String get() = "https://twitter.com/examplephotoapp"
    val instagramURL: String get() = "https://www.instagram.com/examplephotoapp"
    val tiktokURL: String get() = "https://www.tiktok.com/@examplephotoapp"
    val termsAndConditionsURL: String get() = "https://photoapp.example/toc/"
    val privacyPolicyURL: String get() = "https://photoapp.example/privacypolicy/"
    val displayableAppName: String by lazy {
        getAppName(context)
    }
    val displayableAppVersion: String by lazy {
        getAppVersion(context)
    }
    val isTablet: Boolean by lazy {
        val configuration = context.resources.configuration
        // Uses a 600dp smallest-width threshold: a phone at 411dp gives false and a tablet at
        // 600dp gives true. The value is computed once, so later configuration changes are not
        // reflected.
        configuration.smallestScreenWidthDp >= 600
    }
    private val _isTesting: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isTesting: StateFlow<Boolean> = _isTesting.asStateFlow()
    /**
     * Public and mutable, so any holder can replace the override; it starts with every override
     * null.
     */
    val behaviorOverrideForDebug: MutableStateFlow<BehaviorOverride> = MutableStateFlow(BehaviorOverride.makeEmpty())

    // Methods

    fun setUITesting() {
    }

    private fun getAppName(context: Context): String {
        val packageManager: PackageManager = context.packageManager
        val appInfo: ApplicationInfo = context.applicationInfo
        return appInfo.loadLabel(packageManager).toString()
    }

    private fun getAppVersion(context: Context): String {
        val packageManager = context.packageManager
        val packageName = context.packageName
        // Any lookup failure yields the text N/A instead of throwing, and a null versionName
        // becomes the string null.
        return try {
            val pkgInfo = packageManager.getPackageInfo(packageName, 0)
            pkgInfo.versionName.toString()
        } catch (e: Exception) {
            "N/A"
        }
    }

    fun getAppVersionCode(context: Context): Int? {
        val packageManager = context.packageManager
        val packageName = context.packageName
        // Returns null on failure, so callers can tell a missing code apart from a real one.
        return try {
            val pkgInfo = packageManager.getPackageInfo(packageName, 0)
            pkgInfo.versionCode
        } catch (e: Exception) {
            null
        }
    }
}
