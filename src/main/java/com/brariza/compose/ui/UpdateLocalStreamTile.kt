/*
 * Stores the newest captured frame as the tile keyed "local" while a screen or camera stream runs.
 */
package com.brariza.compose.ui

import android.graphics.Bitmap
import com.brariza.compose.data.StreamTile

/** Обновляет превью локального захвата, пока идёт трансляция экрана или камеры. */
internal fun BerlogaViewModel.updateLocalStreamTile(bmp: Bitmap) {
    // Frames arriving after both streams stop are ignored, so the removed local tile is not
    // recreated.
    if (isStreamingScreen.value || isStreamingCam.value) {
        // When both streams run, the screen title wins.
        val title = when {
            isStreamingScreen.value -> "🔴 Ваш экран"
            else -> "📹 Ваша камера"
        }
        streamTiles["local"] = StreamTile("local", title, bmp, true)
    }
}
