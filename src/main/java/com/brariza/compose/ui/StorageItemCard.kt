/*
 * Renders one storage entry of a lazy list as a clickable card. It casts the element at the index
 * to StorageItem, builds its full path from the view model's current storage path, and hands that
 * path to both an open action and a card body. The preview and delete-confirmation states are
 * MutableState holders owned by the caller and only passed through here.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brariza.compose.data.StorageItem
import com.brariza.compose.ui.theme.BerlogaColors

import kotlinx.coroutines.CoroutineScope

/**
 * Every index rendered must hold a StorageItem, or the cast below fails with ClassCastException.
 */
class StorageItemCard(
    private val items: List<Any?>,
    private val vm: BerlogaViewModel,
    private val coroutineScope: CoroutineScope,
    private val previewImgUrl: MutableState<String?>,
    private val previewVideoUrl: MutableState<String?>,
    private val previewTextPair: MutableState<Pair<String, String>?>,
    private val confirmDeleteTarget: MutableState<Pair<String, Boolean>?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val item: StorageItem = items[index] as StorageItem

        // Path of the item relative to the storage root
        val name: String = if (vm.storagePath.value.isEmpty()) {
            // An empty storage path means the root, so no slash is added; path "docs" with "a.txt"
            // gives "docs/a.txt".
            item.name
        } else {
            "${vm.storagePath.value}/${item.name}"
        }
        val openAction: () -> Unit = StorageItemOpenAction(item, vm, name, coroutineScope, previewImgUrl, previewVideoUrl, previewTextPair)
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = openAction,
                ),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = BerlogaColors.cardDark),
            border = BorderStroke(1.dp, BerlogaColors.cardBorder),
            content = { StorageItemCardBody(item, name, vm, confirmDeleteTarget)(this) }
        )
    }
}
