/*
 * Icons of the home tiles and the server's rank and faction badges. The tile icons are plain
 * placeholder shapes, one solid shape each in the palette's colours, so each tile still shows a
 * mark; the two pill icons and the storage icon (an upload button) carry a word, as they have
 * none. The badges load the server's icon image.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import com.brariza.compose.network.BerlogaClient
import com.brariza.compose.ui.theme.BerlogaColors

/** Faction or rank icon from the server; a blank path draws nothing. */
@Composable
fun StalkerBadge(iconPath: String, sizeDp: Dp) {
    if (iconPath.isBlank()) return
    val url = if (iconPath.startsWith("http")) iconPath else BerlogaClient.BASE_URL + iconPath
    AsyncImage(model = url, contentDescription = null, modifier = Modifier.size(sizeDp))
}

@Composable
fun RankBadge(rankIcon: String, sizeDp: Dp) = StalkerBadge(rankIcon, sizeDp)

@Composable
fun SnowAnimatedIcon(modifier: Modifier = Modifier) {
    val c = Color(0xFFDCF0FF)
    Canvas(modifier.semantics { contentDescription = "Снег" }) { drawCircle(c, size.minDimension * 0.22f) }
}

@Composable
fun ThemePickerAnimatedIcon(modifier: Modifier = Modifier) {
    val c = BerlogaColors.accent
    Canvas(modifier.semantics { contentDescription = "Тема" }) { drawCircle(c, size.minDimension * 0.45f) }
}

@Composable
fun AmberRemoteIcon(modifier: Modifier = Modifier) {
    val c = BerlogaColors.amber
    Canvas(modifier) {
        drawRoundRect(c, Offset(size.width * 0.3f, size.height * 0.1f), Size(size.width * 0.4f, size.height * 0.8f), CornerRadius(size.width * 0.08f))
    }
}

@Composable
fun ProxyBubbleIcon(modifier: Modifier = Modifier) {
    val c = BerlogaColors.accent
    Canvas(modifier) { drawCircle(c, size.minDimension * 0.4f) }
}

/** The storage tile's icon; tapping it picks a file to upload. */
@Composable
fun StorageAnimatedIcon(onPick: () -> Unit, modifier: Modifier = Modifier) {
    val c = BerlogaColors.accent
    Canvas(modifier.clickable { onPick() }.semantics { contentDescription = "Загрузить файл" }) {
        drawRect(c, Offset(size.width * 0.15f, size.height * 0.25f), Size(size.width * 0.7f, size.height * 0.55f))
    }
}
