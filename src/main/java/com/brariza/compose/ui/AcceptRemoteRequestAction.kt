/*
 * Callback that answers the remote request with true through respondRemoteRequest.
 */
package com.brariza.compose.ui

private class AcceptRemoteRequestAction(private val vm: BerlogaViewModel) : () -> Unit {
    override fun invoke() = vm.respondRemoteRequest(true)
}
