/*
 * Turns a shutdown request for one device into a no-argument callback, differing from the reboot
 * one only in its action string.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.AdminDeviceItem

/** Invoke this to request a shutdown of the device. */
internal class MoreTabShutdownAction(
    private val vm: BerlogaViewModel,
    private val dev: AdminDeviceItem,
) : () -> Unit {
    override fun invoke() {
        vm.adminPcAction(dev.clientId, dev.ip, "shutdown")
    }
}
