/*
 * Voice rooms, controls and stream tiles.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.Composable

@Composable
fun VoiceTab(vm: BerlogaViewModel, onRequestScreenShare: () -> Unit) {
}
