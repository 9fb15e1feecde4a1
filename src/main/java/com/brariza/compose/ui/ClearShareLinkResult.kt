/*
 * Callback that resets the view model's share-link result to null when invoked.
 */
package com.brariza.compose.ui

// Clears the share-link result
internal class ClearShareLinkResult(
    private val vm: BerlogaViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.shareLinkResult.value = null
    }
}
