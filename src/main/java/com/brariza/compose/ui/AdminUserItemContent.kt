/*
 * Draws one row of an admin user list inside a lazy list, as an object implementing the composable
 * item-content function type. The list passes an index, and invoke looks up that user in items and
 * shows a summary line. It also shows an edit button (AdminUserEditDialog) and a delete button
 * that calls vm.deleteUser, unless the row belongs to the session user.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariza.compose.data.AdminUserItem
import com.brariza.compose.ui.theme.BerlogaColors

class AdminUserItemContent(
    private val items: List<AdminUserItem>,
    private val vm: BerlogaViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; an out-of-range index throws.
        val u = items[index]
        Row(Modifier.fillMaxWidth().background(BerlogaColors.cardDark, RoundedCornerShape(8.dp)).padding(10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // For example, nickname Ann, username ann, role ADMIN and xp 40 show "Ann (@ann)
            // [ADMIN] • 40 XP".
            Text("${u.nickname} (@${u.username}) [${u.role}] • ${u.xp} XP", color = BerlogaColors.textPrimary, fontSize = 13.sp)
            // The signed-in user cannot act on their own entry
            if (u.username != vm.session.value.username) Row {
                val editing = remember { mutableStateOf(false) }
                IconButton(onClick = { editing.value = true }, modifier = Modifier.size(28.dp)) { Icon(Icons.Default.Edit, "Изменить ${u.username}", tint = BerlogaColors.accent, modifier = Modifier.size(16.dp)) }
                if (editing.value) AdminUserEditDialog(vm, u) { editing.value = false }
                // A single tap deletes at once, with no confirmation step here.
                IconButton(onClick = { vm.deleteUser(u.username); }, modifier = Modifier.size(28.dp)) { Icon(Icons.Default.Delete, "Удалить ${u.username}", tint = BerlogaColors.red, modifier = Modifier.size(16.dp)); }
            }
        }
    }
}
