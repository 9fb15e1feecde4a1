/*
 * Fills a lazy row with a sticker picker. It starts with a button that opens the sticker
 * generator, followed by one tappable image for each sticker the view model holds. The two boolean
 * states are shared with the generator dialog pieces, which set the generator flag back to false.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddReaction
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.brariza.compose.R
import com.brariza.compose.network.BerlogaClient

/**
 * It implements Function1 over LazyListScope, so an instance can be passed wherever row content is
 * expected. It reads vm.stickers each time it is invoked.
 */
internal class StickerRowContent(
    private val vm: BerlogaViewModel,
    private val showGenSticker: MutableState<Boolean>,
    private val showStickers: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    @OptIn(ExperimentalFoundationApi::class)
    override fun invoke(lazyRow: LazyListScope) {
                // The generator button is always the first item, even when the sticker list is
                // empty.
                lazyRow.item {
                    androidx.compose.material3.FilledTonalIconButton(onClick = { showGenSticker.value = true }, modifier = Modifier.size(52.dp)) {
                        Icon(Icons.Outlined.AddReaction, contentDescription = stringResource(R.string.gen_sticker_ai_title), modifier = Modifier.size(24.dp))
                    }
                }
                // A tap sends the sticker as a chat message with empty text and closes the picker; a
                // long press deletes it.
                // A value starting with http is loaded as given, while /a.png has the host put in
                // front.
                lazyRow.items(vm.stickers) { s ->
                    AsyncImage(
                        // Relative sticker paths are resolved against the server host
                        model = if (s.startsWith("http")) s else "${BerlogaClient.BASE_URL}$s",
                        contentDescription = null,
                        modifier = Modifier.size(58.dp).clip(RoundedCornerShape(8.dp)).combinedClickable(onLongClick = { vm.deleteSticker(s) }) { vm.sendChatMessage("", s); showStickers.value = false },
                    )
                }
    }
}
