/*
 * Dismiss handler that hides its dialog by setting the shared showNewDmDlg flag to false.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class DismissNewDmDialog(
    private val showNewDmDlg: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        showNewDmDlg.value = false
    }
}
