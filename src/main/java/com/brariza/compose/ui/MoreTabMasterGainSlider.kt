/*
 * Saves the slider value unchanged as masterGain and keeps the current mode, threshold and mic
 * gain.
 */
package com.brariza.compose.ui

internal class MoreTabMasterGainSlider(private val vm: BerlogaViewModel) : (Float) -> Unit {
    override fun invoke(v: Float) = vm.setVoiceSettings(vm.voiceMode.value, vm.vadThresholdPct.value, vm.micGain.value, v)
}
