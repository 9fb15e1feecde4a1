/*
 * On each switch change, toggles echo cancellation through the view model.
 */
package com.brariza.compose.ui

internal class MoreTabEchoCancelToggle(private val vm: BerlogaViewModel) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) = vm.toggleEchoCancel()
}
