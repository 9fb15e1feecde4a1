/*
 * One button drives voice recording, and the current value of vm.isRecordingVoiceNote decides
 * whether a tap stops and sends or starts a new recording.
 */
package com.brariza.compose.ui

/**
 * Кнопка «Голосовое»: если запись идёт — останавливает её и отправляет, иначе начинает новую.
 */
class VoiceNoteToggleAction(
    private val vm: BerlogaViewModel
) : () -> Unit {
    override fun invoke() {
        if (vm.isRecordingVoiceNote.value) vm.stopAndSendVoiceNote(true) else vm.startVoiceNoteRecord()
    }
}
