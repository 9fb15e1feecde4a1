/*
 * Zero-argument callback that clears the view model's p2pReadyDownloadUrl back to null.
 */
package com.brariza.compose.ui

class ClearP2pReadyUrlAction(private val vm: BerlogaViewModel): () -> Unit { override fun invoke() { vm.p2pReadyDownloadUrl.value = null } }
