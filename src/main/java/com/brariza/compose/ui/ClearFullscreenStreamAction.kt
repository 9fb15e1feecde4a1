/*
 * Callback that sets fullscreenStreamId to null, so no stream is marked fullscreen.
 */
package com.brariza.compose.ui

internal class ClearFullscreenStreamAction(private val vm: BerlogaViewModel) : () -> Unit {
    override fun invoke() {
        vm.fullscreenStreamId.value = null
    }
}
