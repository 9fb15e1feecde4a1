/*
 * When invoked, deletes the captured admin user through the view model, passing only its username.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.AdminUserItem

internal class MoreTabDeleteUserAction(private val vm: BerlogaViewModel, private val u: AdminUserItem) : () -> Unit {
    override fun invoke() = vm.deleteAdminUser(u.username)
}
