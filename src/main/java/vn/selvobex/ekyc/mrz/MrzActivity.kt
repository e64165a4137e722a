/*
 * Runs a back-camera screen that reads machine-readable zone text and hands it back to the calling
 * activity. When views are set up, it checks camera permission and requests it if needed; if the
 * user denies it, the app settings page opens instead. Once permission is granted, it creates a
 * CameraX engine tied to this lifecycle, builds the text analyzer, then binds preview and analysis
 * inside a coroutine. The first detected text is returned as an intent extra with a custom result
 * code, and the analyzer is released on destroy.
 */
package vn.selvobex.ekyc.mrz

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import vn.kalapa.ekyc.capture.base.BaseActivity
import vn.kalapa.ekyc.core.camera.CameraConfig
import vn.kalapa.ekyc.core.camera.CameraSelectorSpec
import vn.kalapa.ekyc.core.camera.PreviewSurfaceProvider
import vn.kalapa.ekyc.internal_camera.CameraXEngine
import vn.selvobex.ekyc.mrz.analyzer.MrzTextAnalyzer
import vn.selvobex.ekyc.mrz.databinding.ActivityMrzBinding

class MrzActivity : BaseActivity<ActivityMrzBinding>(ActivityMrzBinding::inflate) {

    private lateinit var cameraEngine: CameraXEngine
    private lateinit var mrzAnalyzer: MrzTextAnalyzer

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private val cameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                setupCamera()
            } else {
                // Open app settings
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", packageName, null)
                }
                startActivity(intent)
            }
        }

    override fun setupViews() {
        requestCameraPermissionIfNeeded()
    }

    override fun setupActions() {
        binding.btnBack.setOnClickListener {
            onBackPressed()
        }
    }

    override fun customizeViews() {
        binding.apply {
            tvTitle.setTextColor(Color.WHITE)
            tvInstruction.setTextColor(Color.WHITE)
        }
    }

    private fun requestCameraPermissionIfNeeded() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        } else {
            setupCamera()
        }
    }

    private fun setupCamera() {
        // Re-checks permission, so returning early leaves cameraEngine and mrzAnalyzer
        // uninitialized.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) return

        // Initialize components
        cameraEngine = CameraXEngine(applicationContext)
        lifecycle.addObserver(cameraEngine)
        // Must run before startCamera, which passes mrzAnalyzer to setImageAnalyzer; reversing
        // them throws UninitializedPropertyAccessException.
        setupMrzAnalyzer()
        startCamera()
    }

    private fun setupMrzAnalyzer() {
        mrzAnalyzer = MrzTextAnalyzer(
            { mrzText ->
                handleMrzDetected(mrzText)
            },
            { lines: List<String> ->
                Log.d("MRZ_DETECTION", lines.toString())
            }
        )
    }

    private fun startCamera() {
        lifecycleScope.launch {
            try {
                val cameraConfig = CameraConfig(
                    CameraSelectorSpec.BACK,
                )

                // The lambda returns the preview view only when the engine asks for it.
                val previewProvider = PreviewSurfaceProvider {
                    this@MrzActivity.binding.previewView
                }

                cameraEngine.bind(this@MrzActivity, previewProvider, cameraConfig)

                // Attach the MRZ analyzer
                cameraEngine.setImageAnalyzer(mrzAnalyzer)

            } catch (e: Exception) {
                // Any failure from bind or setImageAnalyzer is logged and shown as a short toast,
                // and the screen stays open without a camera.
                Log.e("MrzActivity", "Failed to start camera", e)
                Toast.makeText(this@MrzActivity, "Failed to start camera", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun handleMrzDetected(mrzText: String) {
        // runOnUiThread runs at once on the main thread and otherwise posts, so setResult and
        // finish always run on the main thread.
        runOnUiThread {
            val resultIntent = Intent().apply {
                putExtra(EXTRA_MRZ_TEXT, mrzText)
            }
            setResult(RESULT_MRZ_SUCCESS, resultIntent)
            finish()
        }
    }

    override fun onDestroy() {
        // The guard covers the denied-permission path, where setupMrzAnalyzer never ran.
        if (::mrzAnalyzer.isInitialized) {
            mrzAnalyzer.release()
        }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_MRZ_TEXT = "mrz_text"
        /**
         * Callers must compare against this code rather than RESULT_OK (-1), which is never set
         * here.
         */
        const val RESULT_MRZ_SUCCESS = 2001
    }
}
