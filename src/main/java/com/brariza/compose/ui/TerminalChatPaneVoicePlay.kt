/*
 * Callback that passes the captured vUrl to toggleAudioUrl.
 */
package com.brariza.compose.ui

internal class TerminalChatPaneVoicePlay(
    private val vm: BerlogaViewModel,
    private val vUrl: String,
) : () -> Unit {
    override fun invoke() = vm.toggleAudioUrl(vUrl)
}
