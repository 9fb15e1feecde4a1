/*
 * Callback that sets p2pReadyDownloadUrl to null without downloading anything.
 */
package com.brariza.compose.ui

private class ClearP2pReadyDownloadAction(private val vm: BerlogaViewModel) : () -> Unit {
    override fun invoke() {
        vm.p2pReadyDownloadUrl.value = null
    }
}
