/*
 * Clears the admin busy flag, then toasts the server action's result message.
 */
package com.brariza.compose.ui

fun BerlogaViewModel.adminServerActionDone(msg: String) { adminBusy.value = false; showToast(msg) }
