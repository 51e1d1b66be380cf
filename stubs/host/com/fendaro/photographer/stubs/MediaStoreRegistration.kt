// Registers the stand-in for Android's media provider (MediaStoreProvider) with Robolectric under
// MediaStore's authority "media", as Android would provide it; HostApplication calls it.
package com.fendaro.photographer.stubs

import android.provider.MediaStore
import org.robolectric.Robolectric

object MediaStoreRegistration {

    @JvmStatic
    fun register(): MediaStoreProvider =
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
}
