/*
 * Pairs a peer id and label with an optional Bitmap frame, null by default.
 */
package com.brariza.compose.data

import android.graphics.Bitmap

data class StreamTile(
    val peerId: String,
    val label: String,
    val frame: Bitmap? = null,
    val isLocal: Boolean = false,
)
