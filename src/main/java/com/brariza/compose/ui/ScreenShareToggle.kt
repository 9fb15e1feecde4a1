/*
 * Click handler that stops all local streams while the screen is being streamed and otherwise
 * calls the supplied screen-share request callback.
 */
package com.brariza.compose.ui

class ScreenShareToggle(
    private val vm: BerlogaViewModel,
    private val onRequestScreenShare: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (vm.isStreamingScreen.value) vm.stopAllLocalStreams() else onRequestScreenShare()
    }
}
