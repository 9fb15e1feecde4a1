/*
 * When invoked, asks the view model to play the test sound keyed "radio".
 */
package com.brariza.compose.ui

internal class MoreTabTestRadioSound(private val vm: BerlogaViewModel) : () -> Unit {
    override fun invoke() = vm.testSound("radio")
}
