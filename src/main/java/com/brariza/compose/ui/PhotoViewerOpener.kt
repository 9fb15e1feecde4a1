/*
 * Writes the tapped URL into a caller-owned nullable state, overwriting any URL already stored
 * there.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

/**
 * Открывает просмотр фото: записывает URL в photoViewerUrl.
 */
class PhotoViewerOpener(
    private val photoViewerUrl: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(url: String) {
        photoViewerUrl.value = url
    }
}
