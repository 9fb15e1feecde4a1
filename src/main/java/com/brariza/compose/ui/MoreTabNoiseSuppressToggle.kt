/*
 * On each switch change, toggles noise suppression through the view model.
 */
package com.brariza.compose.ui

internal class MoreTabNoiseSuppressToggle(private val vm: BerlogaViewModel) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) = vm.toggleNoiseSuppress()
}
