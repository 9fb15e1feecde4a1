/*
 * Each call moves the voice mode one step: vad to always, always to ptt, and anything else back to
 * vad. The current threshold and both gains are saved unchanged.
 */
package com.brariza.compose.ui

internal class MoreTabVoiceModeCycle(private val vm: BerlogaViewModel) : () -> Unit {
    override fun invoke() {
        val next = when (vm.voiceMode.value) { "vad" -> "always"; "always" -> "ptt"; else -> "vad" }
        vm.setVoiceSettings(next, vm.vadThresholdPct.value, vm.micGain.value, vm.masterGain.value)
    }
}
