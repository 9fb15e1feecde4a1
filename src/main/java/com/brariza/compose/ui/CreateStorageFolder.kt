/*
 * Confirm callback that creates a folder named by the current text state via the view model, then
 * sets showNewDir to false.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class CreateStorageFolder(
    private val vm: BerlogaViewModel,
    private val folderName: MutableState<String>,
    private val showNewDir: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        vm.createStorageFolder(folderName.value)
        showNewDir.value = false
    }
}
