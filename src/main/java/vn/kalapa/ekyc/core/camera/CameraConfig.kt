/*
 * What a screen asks of the camera engine: which lens, and the view that shows the preview.
 */
package vn.kalapa.ekyc.core.camera

import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView

enum class CameraSelectorSpec(val selector: CameraSelector) {
    BACK(CameraSelector.DEFAULT_BACK_CAMERA)
}

data class CameraConfig(val selectorSpec: CameraSelectorSpec)

fun interface PreviewSurfaceProvider {
    fun getPreviewView(): PreviewView
}
