/*
 * Click handler that copies a share link as plain text and confirms with a toast.
 */
package com.brariza.compose.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

// Copies the share link to the clipboard and clears the share-link result
internal class CopyShareLinkAction(
    private val clipboard: ClipboardManager,
    private val link: String,
    private val vm: BerlogaViewModel,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(link))
        vm.showToast("Ссылка скопирована")
        // Clearing the result comes last, after the clipboard write and toast.
        vm.shareLinkResult.value = null
    }
}
