/*
 * Zero-argument callback that accepts the pending remote request by calling
 * respondRemoteRequest(true).
 */
package com.brariza.compose.ui

class RespondRemoteAcceptAction(private val vm: BerlogaViewModel): () -> Unit { override fun invoke() { vm.respondRemoteRequest(true) } }
