/*
 * Cancel callback that drops the pending delete confirmation by setting its shared state to null.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class ClearConfirmDeleteTarget(
    private val confirmDeleteTarget: MutableState<Pair<String, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        confirmDeleteTarget.value = null
    }
}
