/*
 * P2P part: online peers with "+ Файл", the transfer status and progress.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.lazy.LazyListScope

internal fun LazyListScope.p2pSection(vm: BerlogaViewModel, onPickP2pFile: (String) -> Unit) {
}
