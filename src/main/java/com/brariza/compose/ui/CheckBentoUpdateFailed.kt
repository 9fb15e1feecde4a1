/*
 * Tells the user by toast that the update check failed.
 */
package com.brariza.compose.ui

internal fun BerlogaViewModel.checkBentoUpdateFailed() {
    showToast("⚠️ Не удалось проверить обновления")
}
