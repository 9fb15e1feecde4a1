/*
 * Callback that answers a P2p offer with true through respondP2pOffer.
 */
package com.brariza.compose.ui

private class AcceptP2pOfferAction(private val vm: BerlogaViewModel) : () -> Unit {
    override fun invoke() = vm.respondP2pOffer(true)
}
