/*
 * When invoked, asks the view model to play the test sound keyed "message".
 */
package com.brariza.compose.ui

internal class MoreTabTestMessageSound(private val vm: BerlogaViewModel) : () -> Unit {
    override fun invoke() = vm.testSound("message")
}
