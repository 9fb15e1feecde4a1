/*
 * Draws the header bar of an opened module from a module code. The same `module` code picks the
 * icon key, the icon tint and the title. The back button calls `onClose`; the voice chip writes
 * MODULE_VOICE into `openedModule` when one is given, else into `vm.pendingOpenModule`, so whatever
 * reads that state decides what happens next. The chip appears only when `vm.myVoiceRoom` holds a
 * value.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight

import com.brariza.compose.ui.theme.BerlogaColors

internal class BentoTopBarRow(
    private val vm: BerlogaViewModel,
    private val module: Int?,
    private val openedModule: MutableState<Int?>?,
    private val onClose: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // `SpaceBetween` puts the back/icon/title group at the left edge and the optional chip at
        // the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Hands back to the screen that owns the open module, which returns home.
                IconButton(
                    onClick = {
                        onClose()
                    }
                ) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = null
                    )
                }
                // Icon key follows the same codes as the title below. MODULE_PROFILE, null and any
                // unlisted value fall to "profile". AI, admin and amber get the amber tint, all
                // others the accent tint; for example `module = MODULE_ADMIN` gives "admin" in amber.
                StalkerTacticalIcon(
                    when (module) {
                        MODULE_CHAT -> "chat"
                        MODULE_VOICE, MODULE_SCREEN_CAPTURE -> "voice"
                        MODULE_AI -> "ai"
                        MODULE_STORAGE -> "storage"
                        MODULE_P2P -> "p2p"
                        MODULE_ADMIN -> "admin"
                        MODULE_AMBER -> "browser"
                        else -> "profile"
                    },
                    if (module == MODULE_AI || module == MODULE_ADMIN || module == MODULE_AMBER) BerlogaColors.amber else BerlogaColors.accent,
                    Modifier.size(20.dp)
                )
                // Must stay in step with the icon mapping above. MODULE_PROFILE and null show the
                // same title as any unknown code.
                Text(
                    text = when (module) {
                        MODULE_CHAT -> "ЧАТЫ ЗОНЫ"
                        MODULE_VOICE, MODULE_SCREEN_CAPTURE -> "ГОЛОС И СТРИМЫ"
                        MODULE_AI -> "ПРИЗРАК ИИ"
                        MODULE_STORAGE -> "АРХИВ КПК"
                        MODULE_P2P -> "P2P РАДАР"
                        MODULE_ADMIN -> "АДМИН-ПАНЕЛЬ"
                        MODULE_AMBER -> "УПРАВЛЯЕМ"
                        else -> "ДОСЬЕ И ТОП"
                    },
                    color = BerlogaColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Shortcut to the voice module while a voice room is active elsewhere
            if (vm.myVoiceRoom.value != null && module != MODULE_VOICE) {
                // Opens MODULE_VOICE; the `module != MODULE_VOICE` check hides this chip when
                // that module is already shown. The label reads from `vm` through `VoiceRoomLabel`.
                AssistChip(
                    onClick = {
                        if (openedModule != null) openedModule.value = MODULE_VOICE
                        else vm.pendingOpenModule.value = MODULE_VOICE
                    },
                    label = { VoiceRoomLabel(vm).Label() }
                )
            }
        }
    }
}
