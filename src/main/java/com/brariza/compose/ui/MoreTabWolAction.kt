/*
 * Wraps a Wake-on-LAN request for one device as a plain no-argument callback, such as a click
 * handler.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.AdminDeviceItem

/** Invoke this to send Wake-On-LAN packet to the device. */
internal class MoreTabWolAction(
    private val vm: BerlogaViewModel,
    private val dev: AdminDeviceItem,
) : () -> Unit {
    override fun invoke() {
        vm.sendWol(dev.mac)
    }
}
