/*
 * Asks the view model to create a share link for rel.
 */
package com.brariza.compose.ui

internal class StorageTabShare(
    private val vm: BerlogaViewModel, private val rel: String
) : () -> Unit {
    override fun invoke() { vm.createShareLink(rel) }
}
