/*
 * Uses a one-shot retriever; any exception yields null instead of a bitmap.
 */
package com.brariza.compose.ui

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

// Extracts the first frame of a video for its preview card
suspend fun videoFrame(videoUrl: String?): Bitmap? {
    val retriever: MediaMetadataRetriever = android.media.MediaMetadataRetriever()
    return try {
        retriever.setDataSource(videoUrl, emptyMap<String, String>())
        // OPTION_CLOSEST_SYNC takes the sync frame nearest to time 0.
        retriever.getFrameAtTime(0, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    } catch (e: Exception) {
        null
    } finally {
        // Release errors are swallowed so they never override the returned result.
        try { retriever.release() } catch (_: Exception) {}
    }
}
