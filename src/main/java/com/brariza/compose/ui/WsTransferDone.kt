/*
 * Resets transfer progress and shows the finished transfer's outcome, judged by its ok flag.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.TransferProgress
import org.json.JSONObject

internal fun wsTransferDone(viewModel: BerlogaViewModel, r: JSONObject) {
    viewModel.transferProgress.value = TransferProgress()
    viewModel.p2pStatus.value = if (r.optBoolean("ok")) "✅ Файл передан получателю!" else "❌ Ошибка передачи"
}
