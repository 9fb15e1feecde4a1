/*
 * Saves the slider value unchanged as micGain and keeps the current mode, threshold and master
 * gain.
 */
package com.brariza.compose.ui

internal class MoreTabMicGainSlider(private val vm: BerlogaViewModel) : (Float) -> Unit {
    override fun invoke(v: Float) = vm.setVoiceSettings(vm.voiceMode.value, vm.vadThresholdPct.value, v, vm.masterGain.value)
}
