/*
 * Zero-argument callback that declines the pending remote request by calling
 * respondRemoteRequest(false).
 */
package com.brariza.compose.ui

class RespondRemoteDeclineAction(private val vm: BerlogaViewModel): () -> Unit { override fun invoke() { vm.respondRemoteRequest(false) } }
