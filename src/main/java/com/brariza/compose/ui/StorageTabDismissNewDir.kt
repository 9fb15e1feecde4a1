/*
 * Callable that hides the new-directory UI by setting the shared flag to false.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class StorageTabDismissNewDir(
    private val showNewDir: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { showNewDir.value = false }
}
