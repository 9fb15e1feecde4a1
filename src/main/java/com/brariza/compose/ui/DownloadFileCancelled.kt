/*
 * Resets the transfer progress to a fresh empty value without showing any message.
 */
package com.brariza.compose.ui

suspend fun downloadFileCancelled(model: BerlogaViewModel) {
    model.transferProgress.value = com.brariza.compose.data.TransferProgress()
}
