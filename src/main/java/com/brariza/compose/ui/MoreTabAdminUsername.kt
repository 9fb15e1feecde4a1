/*
 * Maps an admin user item to its username, returned typed as Any.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.AdminUserItem

internal object MoreTabAdminUsername : (AdminUserItem) -> Any {
    override fun invoke(item: AdminUserItem) = item.username
}
