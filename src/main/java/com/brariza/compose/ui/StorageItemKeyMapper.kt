/*
 * Keys list items by isDir and name, so a same-named file and directory differ.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.StorageItem

internal object StorageItemKeyMapper : kotlin.jvm.functions.Function1<StorageItem, String> {
    /**
     * A directory called docs gets the key true_docs and a file called docs gets false_docs.
     */
    override fun invoke(item: StorageItem) = "${item.isDir}_${item.name}"
}
