/*
 * Supplies button text inside a RowScope, showing a loading label while vm.updateDownloading is
 * true.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class DownloadButtonLabel(private val vm: BerlogaViewModel) {
    @Composable fun RowScope.Label() { Text(if (vm.updateDownloading.value) "Загрузка..." else "Обновить") }
}
