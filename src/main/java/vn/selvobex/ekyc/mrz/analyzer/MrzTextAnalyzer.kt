/*
 * Runs on-device text recognition on camera frames and looks for the machine-readable zone of a
 * Vietnamese ID card, keyed on the text "IDVNM". Each frame goes from analyze to the recognizer;
 * the async result is scanned for blocks whose 12-digit number passes a 7-3-1 check digit, which
 * fire onMrzDetected, while any MRZ-looking text goes to onMrzProgress. An atomic busy flag,
 * shared by analyze and the completion path, lets only one frame be in flight. Every frame is
 * closed on exactly one path: the drop, the completion listener or the catch.
 */
package vn.selvobex.ekyc.mrz.analyzer

import android.util.Log
import androidx.annotation.OptIn
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.atomic.AtomicBoolean

/**
 * MRZ Text Analyzer for Vietnamese CCCD
 * - Reuses TextRecognizer
 * - Prevents multiple ImageProxy leaks
 * - Drops frames while a previous frame is still being processed
 */
class MrzTextAnalyzer(
    private val onMrzDetected: (mrz: String) -> Unit,
    private val onMrzProgress: (detected: List<String>) -> Unit
) : ImageAnalysis.Analyzer {


    /**
     * Built once per analyzer and reused for every frame; release closes it.
     */
    private val textRecognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    // Prevent overlapping processing
    private val isProcessing = AtomicBoolean(false)

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        // Drop frame immediately if busy
        if (isProcessing.get()) {
            imageProxy.close()
            return
        }
        // Stays true until the recognizer's completion listener or the catch below clears it, so
        // frames arriving in between are dropped.
        isProcessing.set(true)

        try {
            // A null image throws here, and the catch below then unlocks and closes the frame.
            val mediaImage = imageProxy.image!!

            val image = InputImage.fromMediaImage(
                mediaImage,
                imageProxy.imageInfo.rotationDegrees
            )

            // Processing is asynchronous, so the frame must stay open until the listeners below
            // run.
            textRecognizer.process(image)
                .addOnSuccessListener { result ->

                    val detectedLines = mutableListOf<String>()

                    result.textBlocks
                        .filter { it.text.contains("IDVNM", ignoreCase = true) }
                        .forEach { block ->
                            detectedLines += block.text
                            // A validated block is reported with its full text, not just the
                            // extracted number; "-1" means the MRZ line was found but did not
                            // validate.
                            val idCardNumber = getIdCardNumberFromMRZ(block.text)
                            if (idCardNumber != null && idCardNumber != "-1")
                                onMrzDetected(block.text)
                        }

                    // Collect any other lines that look like MRZ lines
                    result.textBlocks.forEach { block ->
                        block.lines.forEach { line ->
                            val txt = line.text.trim()

                            // Lines from IDVNM blocks are checked again here, so the same text can
                            // appear in the progress list twice.
                            if (isPotentialMrzLine(txt)) {
                                detectedLines += txt
                            }
                        }
                    }

                    // Callback for UI
                    onMrzProgress(detectedLines)
                }
                .addOnFailureListener { e ->
                    Log.w("MrzTextAnalyzer", "OCR failed", e)
                }
                .addOnCompleteListener {
                    // Always close & unlock
                    isProcessing.set(false)
                    // Runs after either success or failure, so every processed frame is released
                    // exactly once.
                    imageProxy.close()
                }

        } catch (e: Exception) {
            Log.e("MrzTextAnalyzer", "Analysis failed", e)
            isProcessing.set(false)
            imageProxy.close()
        }
    }

    /**
     * Fast check for MRZ-like lines
     * TD1 MRZ picks up lines with:
     * - at least 20 characters
     * - long uppercase/numeric strings
     * - lots of '<'
     * - typical date patterns (6 digits)
     */
    private fun isPotentialMrzLine(text: String): Boolean {
        // Quick reject: line must be long enough
        if (text.length < 20) return false
        // Needs a run of at least 15 uppercase letters, digits or '<' anywhere in the line.
        val pattern = Regex(".*[A-Z0-9<]{15,}.*")

        // Fast check
        if (pattern.matches(text)) {
            // Quick extra check for patterns
            if (text.contains("VNM", true) ||
                text.contains("IDVNM", true) ||
                text.matches(Regex(".*\\d{6}.*")) ||
                text.contains("<<")
            ) return true
        }
        return false
    }

    private fun getIdCardNumberFromMRZ(input: String?): String? {
        if(input == null) return null
        // Returns a bare 12-character numeric string unchanged, without checksum validation.
        if (input.length == 12 && input.toDoubleOrNull() != null) return input
        var result: String? = "-1"
        if (input.contains("IDVNM", ignoreCase = true)) {
            var idNumber = "-1"
            // Splits on real newlines and also on the literal two-character sequence backslash-n.
            val mrzLines = input.split("\\n|\\\\n".toRegex()).toTypedArray()
            var idLine: String? = null
            for (line in mrzLines) {
                // Only the first line of exactly 30 characters containing both "IDVNM" and "<<" is
                // examined.
                if (line.length == 30 && line.contains("IDVNM", true) && line.contains("<<")) {
                    idLine = line
                    break
                }
            }
            if (idLine != null) {
                val infoField = "IDVNM\\d+(\\d{12})<<(\\d)"
                val normalizedToDigits = "[Oo]" // Regex for both 'O' and 'o'
                // Every letter O becomes 0, so OCR misreads inside the number can still match the
                // digit pattern.
                idLine = idLine.replace(Regex(normalizedToDigits), "0")
                val pattern = Regex(infoField, RegexOption.IGNORE_CASE)
                val match = pattern.find(idLine)
                if (match != null && match.groupValues.size > 2) {
                    val idData = match.groupValues[1]
                    val checksum = calculateChecksum(idData)
                    // The greedy digit run means group 1 is the last 12 digits before "<<"; for
                    // "IDVNM1234567890123<<4" it is "234567890123", and group 2 is the check digit
                    // 4.
                    idNumber = if (checksum == match.groupValues[2].toInt()) idData else "-1"
                }
            }
            result = idNumber
        }
        return result
    }

    // Function to calculate checksum using 731731 rule
    private fun calculateChecksum(data: String): Int {
        val weights = listOf(7, 3, 1)
        var sum = 0
        for (i in data.indices) {
            val character = data[i]
            val value = when {
                character.isDigit() -> character.toString().toInt()
                // Maps 'A' to 10 through 'Z' to 35.
                character.isLetter() -> character.code - 55
                character == '<' -> 0
                else -> throw IllegalArgumentException("Invalid MRZ character")
            }
            sum += value * weights[i % 3]
        }
        // The weights cycle 7, 3, 1, so "123" gives 1·7 + 2·3 + 3·1 = 16, and the result is 6.
        return sum % 10
    }


    /**
     * The recognizer cannot be used after this, so analyze must not be called again.
     */
    fun release() {
        textRecognizer.close()
    }
}
