// Stand-in for the camera device and CameraX here (androidx.camera.core.ZoomState): the zoom of a
// camera, as CameraInfo.zoomState reports it. Robolectric has no camera.
package androidx.camera.core

interface ZoomState {
    val zoomRatio: Float
    val maxZoomRatio: Float
    val minZoomRatio: Float
}
