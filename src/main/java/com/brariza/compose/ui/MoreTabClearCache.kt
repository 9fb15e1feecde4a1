/*
 * When invoked, clears the app cache through the view model and takes no arguments.
 */
package com.brariza.compose.ui

internal class MoreTabClearCache(private val vm: BerlogaViewModel) : () -> Unit {
    override fun invoke() = vm.clearAppCache()
}
