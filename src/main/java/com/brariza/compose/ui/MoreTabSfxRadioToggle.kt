/*
 * Sets the radio sound flag to the switch value and keeps the current message and tag flags.
 */
package com.brariza.compose.ui

internal class MoreTabSfxRadioToggle(private val vm: BerlogaViewModel) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) = vm.setSfxToggles(vm.sfxMessages.value, vm.sfxTags.value, b)
}
