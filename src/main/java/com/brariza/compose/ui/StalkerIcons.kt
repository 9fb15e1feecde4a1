/*
 * Maps a feature-kind string to a Material icon and draws it with the caller's tint, so every
 * feature shares one icon-drawing composable.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.HeadsetMic
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Picks the icon for a feature kind; unknown kinds get the generic apps icon.
@Composable
fun StalkerTacticalIcon(kind: String, tint: Color, modifier: Modifier = Modifier.size(22.dp)) {
    // Matching is exact and case-sensitive, so "Chat" or " chat" falls through to the Apps icon;
    // chat uses the auto-mirrored variant, which flips in right-to-left layouts.
    val imageVector: ImageVector = when (kind) {
        "browser" -> Icons.Filled.Public
        "storage" -> Icons.Filled.Folder
        "chat" -> Icons.AutoMirrored.Filled.Chat
        "p2p" -> Icons.Filled.WifiTethering
        "voice" -> Icons.Filled.HeadsetMic
        "profile" -> Icons.Filled.Badge
        "admin" -> Icons.Filled.AdminPanelSettings
        "top" -> Icons.Filled.EmojiEvents
        "ai" -> Icons.Filled.Psychology
        else -> Icons.Filled.Apps
    }
    // A null contentDescription makes screen readers skip the icon; passing any modifier replaces
    // the default 22.dp size unless that modifier sets its own.
    Icon(
        imageVector = imageVector,
        contentDescription = null,
        modifier = modifier,
        tint = tint
    )
}
