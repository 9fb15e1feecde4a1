/*
 * The assistant's chat: messages, the question field, send and voice input.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.Composable

@Composable
fun AiTab(vm: BerlogaViewModel, onVoiceInputAi: () -> Unit) {
}
