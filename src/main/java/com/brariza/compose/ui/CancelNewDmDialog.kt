/*
 * Does the same as DismissNewDmDialog and sets the shared showNewDmDlg flag to false when invoked.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class CancelNewDmDialog(
    private val showNewDmDlg: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        showNewDmDlg.value = false
    }
}
