/*
 * Account card and the top list of stalkers.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariza.compose.ui.theme.BerlogaColors

/**
 * Adds the account card as the first item, then the heading for the top list, then one row per
 * stalker.
 */
internal fun LazyListScope.profileSection(vm: BerlogaViewModel) {
    // The item's own scope is passed on to the card.
    item { MoreTabUserCard(vm, this) }
    item {
        // The effect is keyed on Unit, so loadTop runs when this heading item enters composition,
        // and it runs again if the item is scrolled out of the lazy list and back in.
        LaunchedEffect(Unit) { vm.loadTop() }
        Text("🏆 Топ сталкеров", color = BerlogaColors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    // A snapshot of the list is taken, so the index lookups inside the item lambdas read the same
    // list that gave the count.
    val top = vm.topStalkers.toList()
    // No keys are given, so rows are identified by position alone.
    items(top.size) { i ->
        val t = top[i]
        Row(Modifier.fillMaxWidth().background(BerlogaColors.cardDark, RoundedCornerShape(8.dp)).padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Index to place: the first row, at index 0, shows "1.".
            Text("${i + 1}.", color = BerlogaColors.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            StalkerBadge(t.factionIcon, 18.dp)
            RankBadge(t.rankIcon, 18.dp)
            Column(Modifier.weight(1f)) {
                // A dot is appended to the nickname only for stalkers who are online.
                Text(t.nickname + if (t.online) " ●" else "", color = BerlogaColors.textPrimary, fontSize = 13.sp)
                Text("${t.rankName} • ${t.factionName}", color = BerlogaColors.textMuted, fontSize = 10.sp)
            }
            Text("${t.xp} XP", color = BerlogaColors.accent, fontSize = 12.sp)
        }
    }
}

/** Body of the account card: session summary, nickname, password and faction. */
@Composable
internal fun ColumnScope.MoreTabUserCardContent(
    vm: BerlogaViewModel,
    newNick: MutableState<String>,
    chgErr: MutableState<Boolean>,
    oldPass: MutableState<String>,
    newPass: MutableState<String>
) {
    // The session is read once, and the nickname and faction comparisons below use this snapshot.
    val s = vm.session.value
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            StalkerBadge(s.factionIcon, 34.dp)
            RankBadge(s.rankIcon, 28.dp)
            Column {
                Text(s.nickname, color = BerlogaColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("@${s.username} • ${s.rankName} • ${s.xp} XP", color = BerlogaColors.textMuted, fontSize = 11.sp)
                // A blank faction name falls back to "Без группировки".
                Text(s.factionName.ifBlank { "Без группировки" }, color = BerlogaColors.accent, fontSize = 11.sp)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(newNick.value, { newNick.value = it }, Modifier.weight(1f), label = { Text("Позывной") }, singleLine = true)
            // Save is enabled only for a non-blank name whose trimmed form differs from the
            // current one: with the current nickname "Wolf", typing " Wolf " keeps it disabled.
            // When it is enabled, the untrimmed text is what gets passed on.
            Button(onClick = { vm.changeNickname(newNick.value) }, enabled = newNick.value.isNotBlank() && newNick.value.trim() != s.nickname) { Text("Сохранить") }
        }
        // Editing either password field clears the error flag, so the red hint disappears as soon
        // as the user types.
        OutlinedTextField(oldPass.value, { oldPass.value = it; chgErr.value = false }, Modifier.fillMaxWidth(), label = { Text("Старый пароль") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        OutlinedTextField(newPass.value, { newPass.value = it; chgErr.value = false }, Modifier.fillMaxWidth(), label = { Text("Новый пароль") },
            singleLine = true, isError = chgErr.value, visualTransformation = PasswordVisualTransformation())
        // The hint shows only after a press of the button has failed the check.
        if (chgErr.value) Text("Новый пароль: от 4 символов и не как старый", color = BerlogaColors.red, fontSize = 11.sp)
        // For example, old "abc" and new "abc1" pass, while new "abc" fails on length. The fields
        // are emptied only on success, and a failed press keeps what was typed.
        Button(onClick = {
            // Checked here first: an empty old password, a short new one or the same one again.
            chgErr.value = oldPass.value.isEmpty() || newPass.value.length < 4 || newPass.value == oldPass.value
            if (!chgErr.value) { vm.changePassword(oldPass.value, newPass.value); oldPass.value = ""; newPass.value = "" }
        }) { Text("Сменить пароль") }
        Text("Группировка", color = BerlogaColors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // The chips scroll sideways instead of wrapping when there are many factions.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (f in vm.factions) {
                // Tapping the chip that is already selected does nothing, so changeFaction is
                // called only for a different id.
                FilterChip(selected = f.id == s.factionId, onClick = { if (f.id != s.factionId) vm.changeFaction(f.id) },
                    label = { Text(f.name) }, leadingIcon = { StalkerBadge(f.icon, 16.dp) })
            }
        }
    }
}
