/*
 * Records the item's name and isDir flag as the delete target awaiting confirmation, without
 * deleting anything itself.
 */
package com.brariza.compose.ui

internal class StorageTabConfirmDelete(
    private val item: com.brariza.compose.data.StorageItem, private val confirmDeleteTarget: androidx.compose.runtime.MutableState<Pair<String, Boolean>?>
) : () -> Unit {
    override fun invoke() { confirmDeleteTarget.value = item.name to item.isDir }
}
