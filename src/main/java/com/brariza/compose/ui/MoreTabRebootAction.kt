/*
 * Turns a reboot request for one device into a no-argument callback that forwards its client id
 * and IP.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.AdminDeviceItem

/** Invoke this to request a reboot of the device. */
internal class MoreTabRebootAction(
    private val vm: BerlogaViewModel,
    private val dev: AdminDeviceItem,
) : () -> Unit {
    override fun invoke() {
        vm.adminPcAction(dev.clientId, dev.ip, "reboot")
    }
}
