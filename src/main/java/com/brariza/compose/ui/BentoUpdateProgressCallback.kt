/*
 * Forwards each APK download progress tick to the view model under a fixed label.
 */
package com.brariza.compose.ui

/** Прогресс загрузки APK обновления. */
internal class BentoUpdateProgressCallback(
    private val model: BerlogaViewModel,
) : (Long, Long, Double) -> Unit {
    override fun invoke(downloaded: Long, total: Long, speed: Double) {
        model.updateTransferProgress("⬇️ BEERLOGA_KPK.apk", downloaded, total, speed)
    }
}
