/*
 * Draws the header bar of an opened module from a module code and a shared `openedModule` state.
 * The same `modState` code picks the icon key, the icon tint and the title. The back button and
 * the voice chip both write codes into `openedModule`, so whatever reads that state decides what
 * happens next. The chip appears only when `vm.myVoiceRoom` holds a value.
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

internal class BentoAppScreenRowContent(
    private val vm: BerlogaViewModel,
    private val modState: Int?,
    private val openedModule: MutableState<Int>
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
                // Writes -1 into the shared state rather than calling back, so the composable that
                // owns `openedModule` recomposes and reacts to the new value.
                IconButton(
                    onClick = {
                        openedModule.value = -1
                    }
                ) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = null
                    )
                }
                // Icon key follows the same codes as the title below. Code 4, null and any
                // unlisted value fall to "profile". Codes 2 and 6 get the amber tint, all others
                // the accent tint; for example `modState = 6` gives "admin" in amber.
                StalkerTacticalIcon(
                    when (modState) {
                        0 -> "chat"
                        1 -> "voice"
                        2 -> "ai"
                        3 -> "storage"
                        5 -> "p2p"
                        6 -> "admin"
                        else -> "profile"
                    },
                    if (modState == 2 || modState == 6) BerlogaColors.amber else BerlogaColors.accent,
                    Modifier.size(20.dp)
                )
                // Must stay in step with the icon mapping above. Code 4 and null show the same
                // title as any unknown code.
                Text(
                    text = when (modState) {
                        0 -> "ЧАТЫ ЗОНЫ"
                        1 -> "ГОЛОС И СТРИМЫ"
                        2 -> "ПРИЗРАК ИИ"
                        3 -> "АРХИВ КПК"
                        5 -> "P2P РАДАР"
                        6 -> "АДМИН-ПАНЕЛЬ"
                        else -> "ДОСЬЕ И ТОП"
                    },
                    color = BerlogaColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Shortcut to the voice module while a voice room is active elsewhere
            if (vm.myVoiceRoom.value != null && modState != 1) {
                // Writes 1, the code the voice branches above use. The `modState != 1` check hides
                // this chip when that module is already shown. The label reads from `vm` through
                // `BentoAppScreenChipLabel`.
                AssistChip(
                    onClick = {
                        openedModule.value = 1
                    },
                    label = { BentoAppScreenChipLabel(vm) }
                )
            }
        }
    }
}
