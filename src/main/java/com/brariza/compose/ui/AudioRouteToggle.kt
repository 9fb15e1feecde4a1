/*
 * Click handler that asks the view model to move to the next audio route.
 */
package com.brariza.compose.ui

class AudioRouteToggle(private val vm: BerlogaViewModel) : () -> Unit {
    override fun invoke() {
        vm.cycleAudioRoute()
    }
}
