/*
 * Closes the attachment menu first, then runs the file-picking callback supplied by the caller.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class PickFileAction(private val onPickFile: () -> Unit, private val showAttachMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAttachMenu.value = false
        onPickFile.invoke()
    }
}
