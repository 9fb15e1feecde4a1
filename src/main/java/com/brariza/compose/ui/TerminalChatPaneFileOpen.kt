/*
 * Callback that downloads full under the message's fileName. When fileName is null, it uses
 * "file.bin" instead.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.ChatMessage

internal class TerminalChatPaneFileOpen(
    private val vm: BerlogaViewModel,
    private val full: String,
    private val m: ChatMessage,
) : () -> Unit {
    override fun invoke() = vm.downloadFile(full, m.fileName ?: "file.bin")
}
