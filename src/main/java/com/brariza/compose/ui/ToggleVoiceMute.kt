/*
 * Click callback that forwards to the view model's toggleVoiceMute call.
 */
package com.brariza.compose.ui

internal class ToggleVoiceMute(
    private val vm: BerlogaViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.toggleVoiceMute()
    }
}
