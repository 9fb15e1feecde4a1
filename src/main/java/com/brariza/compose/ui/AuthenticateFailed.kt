/*
 * Stops loading and reports the exception message as an unreachable-server error.
 */
package com.brariza.compose.ui

fun BerlogaViewModel.authenticateFailed(e: Exception) {
    isLoading.value = false
    authError.value = "Сервер недоступен: ${e.message}"
}
