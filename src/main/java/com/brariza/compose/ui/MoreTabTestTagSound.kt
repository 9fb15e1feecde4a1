/*
 * When invoked, asks the view model to play the test sound keyed "tag".
 */
package com.brariza.compose.ui

internal class MoreTabTestTagSound(private val vm: BerlogaViewModel) : () -> Unit {
    override fun invoke() = vm.testSound("tag")
}
