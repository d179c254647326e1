// Stand-in for ML Kit's recognized Text, which no registry here serves: blocks of lines with boxes;
// each line carries the confidence of its words (0 to 1).
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?, val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?, val confidence: Float)
}
