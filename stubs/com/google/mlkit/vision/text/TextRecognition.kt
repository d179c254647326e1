// Stand-in for ML Kit's text recognition, which no registry here serves: the client hands the bitmap
// as a PNG to Debian's tesseract (`tesseract IMAGE stdout tsv`) and builds blocks and lines from the
// TSV rows (level 2 block, 4 line, 5 word).
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TesseractRecognizer
}

private object TesseractRecognizer : TextRecognizer {
    override fun process(image: InputImage): Task<Text> =
        try {
            Tasks.forResult(recognize(image.bitmap))
        } catch (error: Exception) {
            Tasks.forException(error)
        }

    private fun recognize(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val rows = process.inputStream.bufferedReader().readLines().drop(1).map { it.split('\t') }
            if (process.waitFor() != 0) throw IOException("tesseract exited with ${process.exitValue()}")
            val blocks = rows.filter { it.size >= 12 && it[0] == "2" }.mapNotNull { block ->
                val lines = rows.filter { it.size >= 12 && it[0] == "4" && it[2] == block[2] }.mapNotNull { line ->
                    val words = rows.filter {
                        it.size >= 12 && it[0] == "5" && it.subList(2, 5) == line.subList(2, 5) && it[11].isNotBlank()
                    }
                    if (words.isEmpty()) null
                    else Text.Line(
                        words.joinToString(" ") { it[11].trim() },
                        box(line),
                        (words.map { it[10].toFloat() }.average() / 100).toFloat(),
                    )
                }
                if (lines.isEmpty()) null else Text.TextBlock(lines.joinToString("\n") { it.text }, box(block), lines)
            }
            return Text(blocks.joinToString("\n") { it.text }, blocks)
        } finally {
            png.delete()
        }
    }

    private fun box(row: List<String>): Rect {
        val (left, top, width, height) = row.subList(6, 10).map { it.toInt() }
        return Rect(left, top, left + width, top + height)
    }
}
