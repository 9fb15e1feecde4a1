/*
 * Passes the switch value to the view model's setAutoLowBandwidth2G.
 */
package com.brariza.compose.ui

internal class MoreTabAutoLowBandwidthToggle(private val vm: BerlogaViewModel) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) = vm.setAutoLowBandwidth2G(b)
}
