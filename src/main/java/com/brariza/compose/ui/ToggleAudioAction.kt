/*
 * Forwards the tapped audio URL unchanged to vm.toggleAudioUrl and holds no message of its own.
 */
package com.brariza.compose.ui

/**
 * Воспроизведение/пауза аудио: принимает URL и зовёт vm.toggleAudioUrl(url).
 */
class ToggleAudioAction(
    private val vm: BerlogaViewModel
) : (String) -> Unit {
    override fun invoke(url: String) {
        vm.toggleAudioUrl(url)
    }
}
