/*
 * Zero-argument callback that starts downloading url as fn, then clears p2pReadyDownloadUrl.
 */
package com.brariza.compose.ui

class DownloadFileAction(private val vm: BerlogaViewModel, private val url:String, private val fn:String): () -> Unit {
    override fun invoke() { vm.downloadFile(url, fn); vm.p2pReadyDownloadUrl.value = null }
}
