/*
 * Saves the slider value as vadThresholdPct, truncated toward zero, so 42.9 becomes 42. Mode and
 * gains are kept.
 */
package com.brariza.compose.ui

internal class MoreTabVadThresholdSlider(private val vm: BerlogaViewModel) : (Float) -> Unit {
    override fun invoke(v: Float) = vm.setVoiceSettings(vm.voiceMode.value, v.toInt(), vm.micGain.value, vm.masterGain.value)
}
