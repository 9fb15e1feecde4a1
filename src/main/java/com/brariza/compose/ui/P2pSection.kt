/*
 * P2P part: online peers with "+ Файл", the transfer status and progress.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariza.compose.ui.theme.BerlogaColors

/**
 * Adds items to the lazy list in a fixed order: a header, then either an empty-state note or one
 * row per peer, then a progress row while a transfer is active, then a status line.
 */
internal fun LazyListScope.p2pSection(vm: BerlogaViewModel, onPickP2pFile: (String) -> Unit) {
    // The own client is dropped here, so both the header count and the rows cover only other
    // peers; for online peers [me, A, B] the header reads "в сети: 2".
    val peers = vm.onlinePeers.filter { it.id != vm.myClientId.value }
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            P2pTacticalIcon()
            Text("P2P • в сети: ${peers.size}", color = BerlogaColors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
    // The placeholder appears only when no other peer is online, taking the place of the empty
    // rows block.
    if (peers.isEmpty()) item { Text("Кроме тебя в Зоне никого", color = BerlogaColors.textMuted, fontSize = 12.sp) }
    // Keys use the peer id, so row state follows the peer when the list reorders, and the "peer:"
    // prefix keeps these keys apart from keys of other sections in the same list.
    items(peers.size, { "peer:" + peers[it].id }) { i ->
        val p = peers[i]
        Row(Modifier.fillMaxWidth().background(BerlogaColors.cardDark, RoundedCornerShape(8.dp)).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(p.username, color = BerlogaColors.textPrimary, fontSize = 13.sp)
                // Blank parts are filtered out before joining, so no stray separator appears:
                // device "phone" with a blank pcName gives just "phone", and two blanks give an
                // empty line.
                Text(listOf(p.device, p.pcName).filter { it.isNotBlank() }.joinToString(" • "), color = BerlogaColors.textMuted, fontSize = 10.sp)
            }
            // The click hands this row's peer id to the caller, so the file that gets picked is
            // tied to that peer.
            Row(Modifier.border(1.dp, BerlogaColors.accent, RoundedCornerShape(6.dp)).clickable { onPickP2pFile(p.id) }) { AddFileLabel() }
        }
    }
    val tp = vm.transferProgress.value
    // The progress row exists only while the transfer is active.
    if (tp.active) item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The label is kept to one line and ellipsized, so a long file name never pushes
                // the percentage off the row.
                Text("${tp.label}  ${tp.pct}%", color = BerlogaColors.textPrimary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                LinearProgressIndicator(progress = TransferFraction(tp), modifier = Modifier.fillMaxWidth(), color = BerlogaColors.accent)
            }
            TextButton(onClick = CancelActiveTransferAction(vm), content = CancelLabel.content)
        }
    }
    // The status line is shown only when the status string is non-empty, below the progress row.
    if (vm.p2pStatus.value.isNotEmpty()) item { Text(vm.p2pStatus.value, color = BerlogaColors.amber, fontSize = 12.sp) }
}
