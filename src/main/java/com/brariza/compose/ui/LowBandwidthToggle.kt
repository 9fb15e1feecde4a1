/*
 * Click handler that sets the 2G low-bandwidth flag to the opposite of its current value.
 */
package com.brariza.compose.ui

class LowBandwidthToggle(private val vm: BerlogaViewModel) : () -> Unit {
    override fun invoke() {
        vm.setLowBandwidth2G(!vm.lowBandwidth2G.value)
    }
}
