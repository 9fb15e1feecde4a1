/*
 * Renders the bold, muted heading for the device list as a lazy list item, showing how many admin
 * devices the view model holds.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.brariza.compose.ui.theme.BerlogaColors

/** Header text above the devices list. */
internal class MoreTabDevicesHeader(
    private val vm: BerlogaViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The count is read from vm.adminDevices at composition time.
        Text(
            "🖥️ Устройства ПК (${vm.adminDevices.size})",
            color = BerlogaColors.textMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
