/*
 * Confirms by toast that the named user was deleted.
 */
package com.brariza.compose.ui

internal fun BerlogaViewModel.adminUserDeleted(username: String) {
    showToast("Удалён: $username")
}
