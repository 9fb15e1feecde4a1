/*
 * Callback that downloads url under the name fn, then sets p2pReadyDownloadUrl to null so the
 * ready download is no longer offered.
 */
package com.brariza.compose.ui

private class StartP2pDownloadAction(
    private val vm: BerlogaViewModel,
    private val url: String,
    private val fn: String,
) : () -> Unit {
    override fun invoke() {
        vm.downloadFile(url, fn)
        vm.p2pReadyDownloadUrl.value = null
    }
}
