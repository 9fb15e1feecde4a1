/*
 * When invoked, applies the font scale mode id that was captured at construction.
 */
package com.brariza.compose.ui

internal class MoreTabFontScaleAction(private val vm: BerlogaViewModel, private val id: String) : () -> Unit {
    override fun invoke() = vm.setFontScaleMode(id)
}
