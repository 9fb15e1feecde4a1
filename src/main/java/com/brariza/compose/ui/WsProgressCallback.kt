/*
 * Builds the callback an upload reports progress through, updating shared progress state and
 * posting a formatted status line to the main dispatcher.
 */
package com.brariza.compose.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun wsProgressCallback(viewModel: BerlogaViewModel, fn: String, sz: Long): (Long, Long, Double) -> Unit =
    { l: Long, t: Long, s: Double ->
        // falls back to the known file size when the total is not reported
        val total = if (t > 0) t else sz
        viewModel.updateTransferProgress("⬆️ $fn", l, total, s)
        val lMb = "%.1f".format(l / 1048576.0)
        val tMb = if (total > 0) " / ${("%.1f".format(total / 1048576.0))}" else ""
        val pctStr = if (total > 0) "${(l * 100.0 / total).toInt().coerceIn(0,100)}% " else ""
        val sp = "%.2f МБ/с".format(s / 1048576.0)
        viewModel.viewModelScope.launch(Dispatchers.Main) { wsProgressStatus(viewModel, pctStr, lMb, tMb, sp) }
    }
