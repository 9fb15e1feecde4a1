/*
 * Resets transfer progress and shows the exception message when a transfer fails.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.TransferProgress

internal fun wsTransferError(viewModel: BerlogaViewModel, e: Exception) {
    viewModel.transferProgress.value = TransferProgress()
    viewModel.p2pStatus.value = "❌ Ошибка: ${e.message}"
}
