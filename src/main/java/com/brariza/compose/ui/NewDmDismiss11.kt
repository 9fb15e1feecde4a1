/*
 * Does the same as NewDmDismiss10 and sets the shared showNewDmDlg flag to false when invoked.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class NewDmDismiss11(
    private val showNewDmDlg: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        showNewDmDlg.value = false
    }
}
