/*
 * Picks the voice button icon from vm.isRecordingVoiceNote, which is the same flag
 * VoiceNoteToggleAction checks, so the icon matches what a tap will do.
 */
package com.brariza.compose.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Иконка кнопки «Голосовое»: Stop во время записи, иначе Mic.
 */
class VoiceNoteIcon(
    private val vm: BerlogaViewModel
) {
    @Composable
    fun invoke() {
        // Both branches use the same content description, so only the image changes between
        // recording and idle.
        if (vm.isRecordingVoiceNote.value) {
            Icon(Icons.Default.Stop, "Голосовое")
        } else {
            Icon(Icons.Default.Mic, "Голосовое")
        }
    }
}
