/*
 * Serializes an OCR result into nested JSON: top-level text, block count and image size, then one
 * object per block with its bounds and its own array of line objects.
 */
package com.pritelix.androidbridge.service

import org.json.JSONArray
import org.json.JSONObject

/**
 * OCR result with its text blocks and the size of the source image.
 */
data class OcrResult(
    val fullText: String,
    val blockCount: Int,
    val blocks: List<OcrTextBlock>,
    val imageWidth: Int,
    val imageHeight: Int,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("fullText", fullText)
        // blockCount is written as given rather than taken from the size of blocks.
        put("blockCount", blockCount)
        put("imageWidth", imageWidth)
        put("imageHeight", imageHeight)
        // An empty block list, or a block with no lines, yields an empty array.
        put("blocks", JSONArray(blocks.map { block ->
            JSONObject().apply {
                put("text", block.text)
                put("confidence", block.confidence)
                // The flat bounds fields are grouped into an x, y, width and height object, the
                // same shape used for each line.
                put("bounds", JSONObject().apply {
                    put("x", block.boundsX)
                    put("y", block.boundsY)
                    put("width", block.boundsWidth)
                    put("height", block.boundsHeight)
                })
                put("lines", JSONArray(block.lines.map { line ->
                    JSONObject().apply {
                        put("text", line.text)
                        put("confidence", line.confidence)
                        put("bounds", JSONObject().apply {
                            put("x", line.boundsX)
                            put("y", line.boundsY)
                            put("width", line.boundsWidth)
                            put("height", line.boundsHeight)
                        })
                    }
                }))
            }
        }))
    }
}
