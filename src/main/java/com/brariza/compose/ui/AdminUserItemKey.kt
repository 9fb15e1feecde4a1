/*
 * Turns a lazy-list index into the key of the user at that position, via key.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.AdminUserItem

class AdminUserItemKey(
    private val key: (AdminUserItem) -> Any,
    private val items: List<AdminUserItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
