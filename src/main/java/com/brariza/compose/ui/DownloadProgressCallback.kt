/*
 * Progress listener for a named download that updates the shared transfer progress. For
 * transfer-endpoint URLs it also builds a p2p status line.
 */
package com.brariza.compose.ui

import androidx.lifecycle.viewModelScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DownloadProgressCallback(
    private val finalBytes: Ref.LongRef,
    private val model: BerlogaViewModel,
    private val safeName: String,
    private val url: String,
) : (Long, Long, Double) -> Unit {
    override fun invoke(downloaded: Long, total: Long, speed: Double) {
        // This shared LongRef is what downloadFileResult later reads as the final size.
        finalBytes.element = downloaded
        model.updateTransferProgress("⬇️ $safeName", downloaded, total, speed)
        if (url.contains("/api/transfer/download")) {
            val recvMb = String.format("%.1f", downloaded / (1024.0 * 1024.0))
            val totalMb = if (total > 0) " / ${String.format("%.1f", total / (1024.0 * 1024.0))}" else ""
            // The percentage is clamped to 0–100, so 3 MB of 4 MB gives "75% ". A total of 0 omits
            // both the total and the percentage.
            val pct = if (total > 0) "${(downloaded * 100.0 / total).toInt().coerceIn(0, 100)}% " else ""
            val speedMb = "${String.format("%.2f", speed / (1024.0 * 1024.0))} МБ/с"
            // The status write is posted to the main dispatcher, whatever thread invokes the
            // callback.
            model.viewModelScope.launch(Dispatchers.Main) {
                model.p2pStatus.value = "⬇️ Получено: $pct($recvMb$totalMb МБ) • $speedMb"
            }
        }
    }
}
