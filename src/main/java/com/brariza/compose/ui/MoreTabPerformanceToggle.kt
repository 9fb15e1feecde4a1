/*
 * Passes the switch's new value to the view model's performance mode setter.
 */
package com.brariza.compose.ui

internal class MoreTabPerformanceToggle(private val vm: BerlogaViewModel) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) = vm.setPerformanceMode(b)
}
