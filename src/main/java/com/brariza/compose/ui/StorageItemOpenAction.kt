/*
 * Handles a tap on a storage entry. A directory reloads the listing at rel. A file is routed by
 * its extension to an image or video preview, a background text fetch, or a download through the
 * view model. Previews are published only by writing the MutableState fields passed in, so the
 * caller's UI observes them.
 */
package com.brariza.compose.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brariza.compose.data.StorageItem
import com.brariza.compose.network.BerlogaClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class StorageItemOpenAction(
    private val item: StorageItem,
    private val vm: BerlogaViewModel,
    private val rel: String,
    private val scope: CoroutineScope,
    private val previewImgUrl: MutableState<String?>,
    private val previewVideoUrl: MutableState<String?>,
    private val previewTextPair: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        if (item.isDir) {
            vm.loadStorage(rel)
        } else {
            // Lowercasing makes the extension match case-insensitive, so PHOTO.JPG still opens as
            // an image preview.
            val n = item.name.lowercase()
            val url = "${BerlogaClient.BASE_URL}/api/storage/download?path=${Uri.encode(rel)}"
            // The inline variant adds inline=1 to the query, while the plain url is kept for the
            // download branch.
            val inlineUrl = "$url&inline=1"
            // Images and videos are shown inline, text files are previewed, anything else is downloaded
            when {
                n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") ||
                n.endsWith(".webp") || n.endsWith(".gif") ->
                    previewImgUrl.value = inlineUrl
                n.endsWith(".mp4") || n.endsWith(".webm") || n.endsWith(".mov") || n.endsWith(".mkv") ->
                    previewVideoUrl.value = inlineUrl
                n.endsWith(".txt") || n.endsWith(".log") || n.endsWith(".md") ||
                n.endsWith(".json") || n.endsWith(".csv") || n.endsWith(".xml") ||
                n.endsWith(".ini") || n.endsWith(".cfg") || n.endsWith(".py") ||
                n.endsWith(".js") || n.endsWith(".ps1") || n.endsWith(".bat") -> {
                    // The network read runs on the IO dispatcher, and the state write is switched
                    // back to Main.
                    scope.launch(Dispatchers.IO) {
                        val txt = try {
                            // The inline URL is passed through vm.authedUrl before connecting,
                            // with an 8 second connect timeout and a 10 second read timeout.
                            val conn = java.net.URL(vm.authedUrl(inlineUrl)).openConnection() as java.net.HttpURLConnection
                            conn.connectTimeout = 8000; conn.readTimeout = 10000
                            // Text is cut to its first 32000 characters, and any exception becomes
                            // an error message shown as the preview text.
                            conn.inputStream.bufferedReader().use { it.readText() }.take(32000)
                        } catch (e: Exception) { "Ошибка чтения: ${e.message}" }
                        withContext(Dispatchers.Main) { previewTextPair.value = item.name to txt }
                    }
                }
                else -> vm.downloadFile(url, item.name, item.size)
            }
        }
    }
}
