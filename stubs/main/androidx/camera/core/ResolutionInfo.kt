// Stand-in for the camera device and CameraX here (androidx.camera.core.ResolutionInfo): the
// resolution a bound use case streams at. Robolectric has no camera.
package androidx.camera.core

import android.util.Size

class ResolutionInfo internal constructor(val resolution: Size)
