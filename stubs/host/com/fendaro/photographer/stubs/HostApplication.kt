// The host's part of starting the app under Robolectric (what Android itself would do before the
// app's own Application.onCreate): a fresh camera device and process-wide logging, the device's
// accelerometer (Robolectric's sensor manager has no sensors), the Firebase start that the
// manifest's FirebaseInitProvider does on a device, the manifest's androidx.startup provider (which
// starts the process lifecycle), the media provider, the media that MediaPlayer can play, and an
// app that takes what is shared (ACTION_SEND), as a device has one. The start command and the tests
// run the app through it (robolectric.properties names it); everything after super.onCreate() is
// MainApplication's own. Open, so a test can start it with data an earlier session left.
package com.fendaro.photographer.stubs

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.fendaro.photographer.MainApplication
import com.fendaro.photographer.R
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.util.DataSource
import timber.log.Timber

open class HostApplication : MainApplication() {
    override fun onCreate() {
        CameraDevice.reset()
        Timber.uprootAll()
        shadowOf(getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        bindService("com.google.firebase.sessions.SessionLifecycleService")
        FirebaseApp.initializeApp(this)
        // A device starts each process once; Robolectric keeps androidx.startup's initializer from
        // the test before, which would skip this application.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        MediaStoreRegistration.register()
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://$packageName/${R.raw.standard_countdown_finish}"),
            ShadowMediaPlayer.MediaInfo(250, 0),
        )
        addShareTarget()
        super.onCreate()
    }

    /** One activity of another app accepting ACTION_SEND of any type, so a share intent resolves. */
    private fun addShareTarget() {
        val component = ComponentName("com.example.share", "com.example.share.ShareActivity")
        shadowOf(packageManager).addActivityIfNotPresent(component)
        shadowOf(packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND, "*/*").apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        })
    }

    /** Android starts a bound service of the manifest and hands its binder to bindService's caller. */
    private fun bindService(className: String) {
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(className) as Class<Service>).create().get()
        val intent = Intent().setComponent(ComponentName(this, className))
        shadowOf(this).setComponentNameAndServiceForBindService(intent.component, service.onBind(intent))
    }
}
