// Registers the stand-in for Android's media provider (MediaStoreProvider) with Robolectric under
// MediaStore's authority "media", as Android would provide it. It needs Robolectric, so it belongs
// to the test / start side (Robolectric is a test-scope dependency): move it there before building.
// Call MediaStoreRegistration.register() once the application exists (e.g. in a test's @Before).
package com.fendaro.photographer.stubs

import android.provider.MediaStore
import org.robolectric.Robolectric

object MediaStoreRegistration {

    @JvmStatic
    fun register(): MediaStoreProvider =
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
}
