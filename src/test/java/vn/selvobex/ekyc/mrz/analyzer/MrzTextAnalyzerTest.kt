/*
 * Tests MrzTextAnalyzer on its own, with TextRecognition.getClient mocked to return a mocked
 * recognizer and callbacks that record detected text and progress line lists. The recognize helper
 * stubs one OCR result, feeds a frame, idles the main looper so Task listeners run, and checks the
 * frame was closed. The cases cover a passing check digit, a failing one, dropping frames while
 * one is in flight, a frame with no image, and release closing the recognizer.
 */
package vn.selvobex.ekyc.mrz.analyzer

import android.os.Looper
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.selvobex.ekyc.mrz.NAME_LINE
import vn.selvobex.ekyc.mrz.VALID_LINE
import vn.selvobex.ekyc.mrz.frame
import vn.selvobex.ekyc.mrz.mockOcr
import vn.selvobex.ekyc.mrz.text

@RunWith(RobolectricTestRunner::class)
class MrzTextAnalyzerTest {

    private val recognizer = mock(TextRecognizer::class.java)
    private val ocr = mockOcr(recognizer)
    private val detected = mutableListOf<String>()
    private val progress = mutableListOf<List<String>>()
    private val analyzer = MrzTextAnalyzer({ detected += it }, { progress += it })

    @After
    fun tearDown() = ocr.close()

    private fun recognize(vararg lines: String) {
        val result = Tasks.forResult(text(*lines))
        `when`(recognizer.process(any(InputImage::class.java))).thenReturn(result)
        val frame = frame()
        analyzer.analyze(frame)
        shadowOf(Looper.getMainLooper()).idle()
        verify(frame).close()
    }

    @Test
    fun validCheckDigitReportsWholeBlock() {
        recognize(VALID_LINE, NAME_LINE)
        assertEquals(listOf("$VALID_LINE\n$NAME_LINE"), detected)
    }

    @Test
    fun wrongCheckDigitOnlyReportsProgress() {
        // Only the last character changes, from 1 to 2, so only the check fails.
        val wrong = VALID_LINE.dropLast(1) + "2"
        recognize(wrong, NAME_LINE)
        assertEquals(emptyList<String>(), detected)
        // Progress gets the block text followed by each of its lines, one list per frame.
        assertEquals(listOf(listOf("$wrong\n$NAME_LINE", wrong, NAME_LINE)), progress)
    }

    @Test
    fun oneFrameInFlightAtATime() {
        // This task stays pending until completed by hand, keeping the first frame in flight.
        val pending = TaskCompletionSource<Text>()
        `when`(recognizer.process(any(InputImage::class.java))).thenReturn(pending.task)
        val first = frame()
        val dropped = frame()
        analyzer.analyze(first)
        // The second frame arrives while the first is being recognized, so it is closed at once
        // without reaching the recognizer.
        analyzer.analyze(dropped)
        verify(dropped).close()
        verify(recognizer, times(1)).process(any(InputImage::class.java))
        verify(first, never()).close()

        // A failed recognition must still close the frame and free the analyzer, as the next frame
        // reaching process shows.
        pending.setException(RuntimeException("OCR down"))
        shadowOf(Looper.getMainLooper()).idle()
        verify(first, times(1)).close()
        analyzer.analyze(frame())
        verify(recognizer, times(2)).process(any(InputImage::class.java))
    }

    @Test
    fun frameWithoutImageIsClosedAndUnlocks() {
        // A frame with a null image is closed straight away, and the following recognize call
        // shows the analyzer was not left locked.
        val empty = frame(withImage = false)
        analyzer.analyze(empty)
        verify(empty).close()
        recognize(VALID_LINE)
        analyzer.release()
        verify(recognizer).close()
    }
}
