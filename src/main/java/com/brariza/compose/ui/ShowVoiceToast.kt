/*
 * Shows voice messages through the shared toast, unchanged.
 */
package com.brariza.compose.ui

internal fun BerlogaViewModel.showVoiceToast(msg: String) = showToast(msg)
