/*
 * Click handler that asks the view model to flip the deafened state.
 */
package com.brariza.compose.ui

class VoiceDeafToggle(private val vm: BerlogaViewModel) : () -> Unit {
    override fun invoke() {
        vm.toggleVoiceDeaf()
    }
}
