/*
 * Hides the attachment menu by clearing its shared visibility flag.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class CloseAttachMenu(private val showAttachMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAttachMenu.value = false
    }
}
