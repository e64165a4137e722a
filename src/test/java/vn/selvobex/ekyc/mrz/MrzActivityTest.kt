/*
 * Drives MrzActivity under Robolectric with a mocked text recognizer and, in some tests, a
 * simulated back camera registered with the shadow CameraManager. Tests reach into the activity's
 * CameraXEngine and its ImageAnalysis by reflection to wait until the analyzer is attached, then
 * feed it a mocked frame directly and read the activity's result. Each test opens the static
 * TextRecognition mock when the class is instantiated, and tearDown closes it and shuts down the
 * process camera provider, so state does not carry into the next test. Camera permission is either
 * granted up front or answered through onRequestPermissionsResult.
 */
package vn.selvobex.ekyc.mrz

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.provider.Settings
import android.util.Size
import android.widget.TextView
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognizer
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import vn.kalapa.ekyc.internal_camera.CameraXEngine
import vn.selvobex.ekyc.mrz.analyzer.MrzTextAnalyzer

@RunWith(RobolectricTestRunner::class)
class MrzActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val recognizer = mock(TextRecognizer::class.java)
    /**
     * Created per test, since JUnit makes a new instance for each test method; the static mock
     * must be closed in tearDown, or the next mockStatic of the same class on this thread fails.
     */
    private val ocr = mockOcr(recognizer)

    @After
    fun tearDown() {
        ocr.close()
        // Shuts the shared camera provider down and waits for it, so each test starts from a fresh
        // provider rather than one still bound to the previous activity.
        ProcessCameraProvider.getInstance(app).get().shutdownAsync().get()
    }

    /**
     * Looks only at fields declared on the receiver's own class, not superclasses; the cast is
     * unchecked, so a wrong T fails where the value is used.
     */
    private fun <T> Any.field(name: String) =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /**
     * Polls up to 100 times, draining the main looper and sleeping 50 ms between checks, so about
     * five seconds before failing; the sleep gives camera work on background threads time to move
     * on.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun addBackCamera() {
        // Describes one back-facing camera at FULL hardware level with sensor orientation 90.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
            val map = StreamConfigurationMapBuilder.newBuilder()
            // Each format code from 0x21 to 0x23 gets the same three sizes, nine output entries in
            // all.
            for (format in 0x21..0x23) for (size in listOf(Size(1920, 1080), Size(640, 480), Size(320, 240)))
                map.addOutputSize(format, size)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        }
        // Registers the camera under id 0; without this, camera startup in the activity fails,
        // which noCameraToastsAndStaysOpen relies on.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /** Waits for the camera to start and returns the analyzer the activity attached to it. */
    private fun attachedAnalyzer(activity: MrzActivity): MrzTextAnalyzer {
        // Goes through the activity's cameraEngine field to the ImageAnalysis the engine binds.
        val analysis = activity.field<CameraXEngine>("cameraEngine").field<ImageAnalysis>("imageAnalysis")
        // Polls CameraX's private mSubscribedAnalyzer field, which stays null until the activity
        // has called setImageAnalyzer.
        waitFor { analysis.field<Any?>("mSubscribedAnalyzer") != null }
        assertTrue(ProcessCameraProvider.getInstance(app).get().isBound(analysis))
        // No toast means the activity reported no camera failure on the way.
        assertNull(ShadowToast.getLatestToast())
        return analysis.field("mSubscribedAnalyzer")
    }

    /**
     * setup runs create, start, postCreate, resume and visible, so view setup and any permission
     * request have happened on return.
     */
    private fun start() = Robolectric.buildActivity(MrzActivity::class.java).setup()

    /**
     * Starts a fresh activity, checks that it asked for exactly the camera permission, then feeds
     * back the given result; a grant is first recorded in the shadow app so a later permission
     * check agrees with the callback.
     */
    private fun answerCameraRequest(result: Int): MrzActivity {
        val activity = start().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(request.requestedPermissions[0])
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        return activity
    }

    @Test
    fun opensWithWhiteTextsAndBackFinishes() {
        val activity = start().get()
        assertEquals(Color.WHITE, activity.findViewById<TextView>(R.id.tvTitle)!!.currentTextColor)
        assertEquals(Color.WHITE, activity.findViewById<TextView>(R.id.tvInstruction)!!.currentTextColor)
        activity.findViewById<TextView>(R.id.btnBack)!!.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cameraPermissionDeniedOpensSettingsAndGrantedStartsCamera() {
        // A denial opens this package's app details settings page instead of finishing.
        val settings = shadowOf(answerCameraRequest(PackageManager.PERMISSION_DENIED)).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:vn.selvobex.ekyc.mrz", settings.dataString)
        // The camera is added only after the denied run, so it is the granted activity that binds
        // it.
        addBackCamera()
        attachedAnalyzer(answerCameraRequest(PackageManager.PERMISSION_GRANTED))
    }

    @Test
    fun noCameraToastsAndStaysOpen() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = start().get()
        // Camera binding fails asynchronously because no camera is registered, so the test polls
        // for the toast.
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("Failed to start camera", ShadowToast.getTextOfLatestToast())
        // The failure must be logged under the MrzActivity tag with its throwable attached.
        assertTrue(ShadowLog.getLogsForTag("MrzActivity").any { it.throwable != null })
        assertFalse(activity.isFinishing)
    }

    @Test
    fun detectedMrzIsReturnedAndDestroyReleases() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        addBackCamera()
        val controller = start()
        val activity = controller.get()
        // An already completed task holding an accepted line followed by the name line; the frame
        // then goes straight to the analyzer, not through CameraX.
        val result = Tasks.forResult(text(VALID_LINE, NAME_LINE))
        `when`(recognizer.process(any(InputImage::class.java))).thenReturn(result)
        attachedAnalyzer(activity).analyze(frame())
        // Task listeners run on the main thread by default, so idling delivers the result to the
        // activity.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MrzActivity.RESULT_MRZ_SUCCESS, shadowOf(activity).resultCode)
        // The extra carries the whole block, its lines joined by a newline.
        assertEquals("$VALID_LINE\n$NAME_LINE", shadowOf(activity).resultIntent.getStringExtra(MrzActivity.EXTRA_MRZ_TEXT))
        assertTrue(activity.isFinishing)

        val engine = activity.field<CameraXEngine>("cameraEngine")
        // Destroy must close the recognizer and shut down the engine's analysis executor.
        controller.destroy()
        verify(recognizer).close()
        assertTrue(engine.field<ExecutorService>("analysisExecutor").isShutdown)
    }
}
