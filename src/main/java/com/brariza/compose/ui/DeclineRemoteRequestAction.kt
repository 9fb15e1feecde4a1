/*
 * Callback that answers the remote request with false through respondRemoteRequest.
 */
package com.brariza.compose.ui

private class DeclineRemoteRequestAction(private val vm: BerlogaViewModel) : () -> Unit {
    override fun invoke() = vm.respondRemoteRequest(false)
}
