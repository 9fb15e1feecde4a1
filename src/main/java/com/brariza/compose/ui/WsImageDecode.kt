/*
 * Decodes a base64 data-URL frame and hands the bitmap to the tile update on the main dispatcher.
 */
package com.brariza.compose.ui

import android.graphics.BitmapFactory
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun wsImageDecode(b64Url: String, comma: Int, viewModel: BerlogaViewModel, from: String) {
    try {
        // comma is the index of the separator, so only the payload after it is decoded.
        val b64 = b64Url.substring(comma + 1)
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        // An undecodable image yields null and the frame is dropped.
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
        withContext(Dispatchers.Main) { wsStreamTileUpdate(viewModel, from, bmp) }
    } catch (e: Exception) {
        // a malformed frame is ignored
    }
}
