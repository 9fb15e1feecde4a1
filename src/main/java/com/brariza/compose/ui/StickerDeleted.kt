/*
 * Confirms by toast that a sticker was deleted.
 */
package com.brariza.compose.ui

internal fun BerlogaViewModel.stickerDeleted() {
    showToast("Стикер удалён")
}
