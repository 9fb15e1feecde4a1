/*
 * Confirm callback that asks the view model to delete the target path, then resets the pending
 * confirmation to null.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class DeleteStorageItemAction(
    private val vm: BerlogaViewModel,
    private val targetName: String,
    private val confirmDeleteTarget: MutableState<Pair<String, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        vm.deleteStorageItem(targetName)
        confirmDeleteTarget.value = null
    }
}
