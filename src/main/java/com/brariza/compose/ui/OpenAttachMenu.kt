/*
 * Shows the attachment menu by setting its shared visibility flag to true.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class OpenAttachMenu(private val showAttachMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAttachMenu.value = true
    }
}
