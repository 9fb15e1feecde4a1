/*
 * Downloads the entry at rel as a zip built by the server, naming it after the item with .zip
 * appended and passing no size.
 */
package com.brariza.compose.ui

import android.net.Uri
import com.brariza.compose.network.BerlogaClient

internal class StorageTabDownloadZip(
    private val rel: String, private val vm: BerlogaViewModel, private val item: com.brariza.compose.data.StorageItem
) : () -> Unit {
    override fun invoke() {
        val url = "${BerlogaClient.BASE_URL}/api/storage/download-zip?path=${Uri.encode(rel)}"
        vm.downloadFile(url, "${item.name}.zip")
    }
}
