/*
 * Turns a lazy-list index into the content type of the user at that position, via contentType.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.AdminUserItem

class AdminUserItemContentType(
    private val contentType: (AdminUserItem) -> Any?,
    private val items: List<AdminUserItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
