/*
 * Callback that answers a P2p offer with false through respondP2pOffer.
 */
package com.brariza.compose.ui

private class DeclineP2pOfferAction(private val vm: BerlogaViewModel) : () -> Unit {
    override fun invoke() = vm.respondP2pOffer(false)
}
