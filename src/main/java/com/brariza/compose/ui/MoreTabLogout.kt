/*
 * When invoked, calls logout on the view model and takes no arguments.
 */
package com.brariza.compose.ui

internal class MoreTabLogout(private val vm: BerlogaViewModel) : () -> Unit {
    override fun invoke() = vm.logout()
}
