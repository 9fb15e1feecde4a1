/*
 * Sets the tag sound flag to the switch value and keeps the current message and radio flags.
 */
package com.brariza.compose.ui

internal class MoreTabSfxTagsToggle(private val vm: BerlogaViewModel) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) = vm.setSfxToggles(vm.sfxMessages.value, b, vm.sfxRadio.value)
}
