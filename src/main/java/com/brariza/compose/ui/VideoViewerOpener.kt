/*
 * Stores the tapped video URL in a caller-owned nullable state, replacing whatever value it held
 * before.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

/**
 * Открывает просмотр видео: записывает URL в videoViewerUrl.
 */
class VideoViewerOpener(
    private val videoViewerUrl: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(url: String) {
        videoViewerUrl.value = url
    }
}
