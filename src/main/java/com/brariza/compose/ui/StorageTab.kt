/*
 * The storage archive: listing, navigation, folders, upload, previews and share links.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brariza.compose.data.StorageItem

@Composable
fun StorageTab(vm: BerlogaViewModel, onPickStorageFile: () -> Unit) {
}

/** Body of one entry's card; name is its path from the storage root. */
internal class StorageItemCardBody(
    private val item: StorageItem,
    private val name: String,
    private val vm: BerlogaViewModel,
    private val confirmDeleteTarget: MutableState<Pair<String, Boolean>?>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
    }
}
