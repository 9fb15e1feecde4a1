/*
 * Serves as the (done, total, rate) progress function, forwarding each report to the view model
 * labelled with the file name.
 */
package com.brariza.compose.ui

internal class UploadStorageUriProgress(
    private val viewModel: BerlogaViewModel,
    private val fileName: String
) : (Long, Long, Double) -> Unit {
    override fun invoke(done: Long, total: Long, rate: Double) {
        viewModel.updateTransferProgress("⬆️ $fileName", done, total, rate)
    }
}
