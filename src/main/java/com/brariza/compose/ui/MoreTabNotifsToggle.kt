/*
 * Stores the switch value in notifsEnabled first, then calls saveNotifsEnabled with true.
 */
package com.brariza.compose.ui

internal class MoreTabNotifsToggle(private val vm: BerlogaViewModel) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) { vm.notifsEnabled.value = b; vm.saveNotifsEnabled(true) }
}
