/*
 * When invoked, starts an update check by calling checkBentoUpdate with true.
 */
package com.brariza.compose.ui

internal class MoreTabCheckUpdate(private val vm: BerlogaViewModel) : () -> Unit {
    override fun invoke() = vm.checkBentoUpdate(true)
}
