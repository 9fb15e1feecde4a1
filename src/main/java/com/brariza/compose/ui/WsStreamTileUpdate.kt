/*
 * Stores a decoded frame as its sender's stream tile, labelled with the sender's nickname.
 */
package com.brariza.compose.ui

import android.graphics.Bitmap
import com.brariza.compose.data.StreamTile

internal fun wsStreamTileUpdate(viewModel: BerlogaViewModel, from: String, bmp: Bitmap) {
    val allMembers = viewModel.voiceRooms.flatMap { it.members }
    // Senders absent from every voice room get the fallback label.
    val name = allMembers.firstOrNull { it.id == from }?.nickname ?: "Стрим"
    viewModel.streamTiles[from] = StreamTile(from, "🔴 $name", bmp)
}
