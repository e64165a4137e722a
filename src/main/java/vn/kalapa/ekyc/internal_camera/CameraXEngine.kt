/*
 * Binds a CameraX preview and an image analysis (latest frame only) to a lifecycle. Failures in
 * bind reach the caller. On destroy it lets go of the executor that runs the analyzer.
 */
package vn.kalapa.ekyc.internal_camera

import android.content.Context
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executors
import vn.kalapa.ekyc.core.camera.CameraConfig
import vn.kalapa.ekyc.core.camera.PreviewSurfaceProvider

class CameraXEngine(private val context: Context) : DefaultLifecycleObserver {

    private val analysisExecutor = Executors.newSingleThreadExecutor()

    private val imageAnalysis = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()

    suspend fun bind(
        owner: LifecycleOwner,
        previewSurfaceProvider: PreviewSurfaceProvider,
        config: CameraConfig
    ) {
        val cameraProvider = ProcessCameraProvider.awaitInstance(context)
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewSurfaceProvider.getPreviewView().surfaceProvider)
        cameraProvider.bindToLifecycle(owner, config.selectorSpec.selector, preview, imageAnalysis)
    }

    fun setImageAnalyzer(analyzer: ImageAnalysis.Analyzer) {
        imageAnalysis.setAnalyzer(analysisExecutor, analyzer)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        analysisExecutor.shutdown()
    }
}
