/*
 * Callback that passes the captured vUrl to toggleAudioUrl.
 */
package com.brariza.compose.ui

private class ToggleAudioAction(
    private val vm: BerlogaViewModel,
    private val vUrl: String,
) : () -> Unit {
    override fun invoke() = vm.toggleAudioUrl(vUrl)
}
