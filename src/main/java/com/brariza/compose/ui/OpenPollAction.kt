/*
 * Replaces the attachment menu with the poll dialog, clearing the menu flag before setting the
 * dialog flag.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class OpenPollAction(private val showAttachMenu: MutableState<Boolean>, private val showPollDlg: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAttachMenu.value = false
        showPollDlg.value = true
    }
}
