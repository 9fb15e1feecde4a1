/*
 * Called with a context to build the native video player view.
 */
package com.brariza.compose.ui

// Creates a playing VideoView with media controls for the given storage URL
internal class StorageVideoViewFactory(
    private val vm: BerlogaViewModel,
    private val url: String,
) : (android.content.Context) -> android.widget.VideoView {
    override fun invoke(c: android.content.Context): android.widget.VideoView =
        android.widget.VideoView(c).apply {
            // The URL goes through authedUrl before parsing, so playback requests that form.
            setVideoURI(android.net.Uri.parse(vm.authedUrl(url)))
            val mc = android.widget.MediaController(c)
            // Anchors the controls to this view.
            mc.setAnchorView(this)
            setMediaController(mc)
            start()
        }
}
