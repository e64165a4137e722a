// Stand-ins for ML Kit's native OCR engine and for a CameraX frame.
package vn.selvobex.ekyc.mrz

import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import java.nio.ByteBuffer
import org.mockito.ArgumentMatchers.any
import org.mockito.MockedStatic
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.`when`
import org.robolectric.RuntimeEnvironment

/**
 * The analyzer accepts this line; MrzTextAnalyzerTest shows that changing its final character to 2
 * makes it fail the check.
 */
const val VALID_LINE = "IDVNM0123456789001234567890<<1"
const val NAME_LINE = "NGUYEN<<VAN<A<<<<<<<<<<<<<<<<<"

// Does the host's part first: Robolectric runs no content provider, so no MlKitInitProvider.
fun mockOcr(recognizer: TextRecognizer): MockedStatic<TextRecognition> {
    MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
    // Every TextRecognition.getClient call, whatever its options, returns the given recognizer
    // until the returned MockedStatic is closed, which the caller must do.
    return mockStatic(TextRecognition::class.java).apply {
        `when`<TextRecognizer> { TextRecognition.getClient(any()) }.thenReturn(recognizer)
    }
}

/**
 * Builds a Text with a single block whose text is the lines joined by newlines and whose lines
 * each return one input string.
 */
fun text(vararg lines: String): Text {
    val lineMocks = lines.map { line ->
        mock(Text.Line::class.java).also { `when`(it.text).thenReturn(line) }
    }
    val block = mock(Text.TextBlock::class.java)
    `when`(block.text).thenReturn(lines.joinToString("\n"))
    `when`(block.lines).thenReturn(lineMocks)
    return mock(Text::class.java).also { `when`(it.textBlocks).thenReturn(listOf(block)) }
}

/**
 * Builds a YUV_420_888 frame whose three planes are one shared mock; withImage = false gives a
 * frame whose image is null.
 */
fun frame(withImage: Boolean = true): ImageProxy {
    val plane = mock(Image.Plane::class.java)
    // thenAnswer makes a new 4-byte direct buffer on every call, so reads or position changes on
    // one buffer do not carry over to the next.
    `when`(plane.buffer).thenAnswer { ByteBuffer.allocateDirect(4) }
    val image = mock(Image::class.java)
    `when`(image.format).thenReturn(ImageFormat.YUV_420_888)
    `when`(image.planes).thenReturn(arrayOf(plane, plane, plane))
    return mock(ImageProxy::class.java).also {
        `when`(it.image).thenReturn(if (withImage) image else null)
        `when`(it.imageInfo).thenReturn(mock(ImageInfo::class.java))
    }
}
