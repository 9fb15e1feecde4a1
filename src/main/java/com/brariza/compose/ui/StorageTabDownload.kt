/*
 * Downloads the single file at rel, with rel URL-encoded into the path query, passing the item's
 * name and size to the view model.
 */
package com.brariza.compose.ui

import android.net.Uri
import com.brariza.compose.network.BerlogaClient

internal class StorageTabDownload(
    private val rel: String, private val vm: BerlogaViewModel, private val item: com.brariza.compose.data.StorageItem
) : () -> Unit {
    override fun invoke() {
        val url = "${BerlogaClient.BASE_URL}/api/storage/download?path=${Uri.encode(rel)}"
        vm.downloadFile(url, item.name, item.size)
    }
}
