/*
 * Zero-argument callback that delegates to the view model to cancel the active transfer.
 */
package com.brariza.compose.ui

class CancelActiveTransferAction(private val vm: BerlogaViewModel): () -> Unit { override fun invoke() { vm.cancelActiveTransfer() } }
