/*
 * Sets the message sound flag to the switch value and keeps the current tag and radio flags.
 */
package com.brariza.compose.ui

internal class MoreTabSfxMessagesToggle(private val vm: BerlogaViewModel) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) = vm.setSfxToggles(b, vm.sfxTags.value, vm.sfxRadio.value)
}
