/*
 * Renders a lazy-list card whose two text fields keep the typed user name and password in
 * remembered local state. The button passes both to the view model's createUser and then empties
 * the fields. The state uses remember rather than a saveable form, so typed text is lost when the
 * item leaves composition.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariza.compose.ui.theme.BerlogaColors

/** Карточка создания пользователя: имя, пароль и кнопка добавления. */
@Composable
fun LazyItemScope.MoreTabCreateUserCard(
    vm: BerlogaViewModel,
) {
    var nu by remember { mutableStateOf("") }
    var np by remember { mutableStateOf("") }
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = BerlogaColors.cardDark),
        border = BorderStroke(1.dp, BerlogaColors.cardBorder),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("➕ Создать пользователя", color = BerlogaColors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f on both fields splits the row width left over after the button equally
                // between them.
                OutlinedTextField(nu, { nu = it }, Modifier.weight(1f), label = { Text("Юзер") }, singleLine = true)
                OutlinedTextField(np, { np = it }, Modifier.weight(1f), label = { Text("Пароль") }, singleLine = true)
                // The current strings are passed before the reset, exactly as typed, empty ones
                // included. Resetting afterwards only clears the fields.
                Button(onClick = { vm.createUser(nu, np); nu = ""; np = "" }) { Text("+") }
            }
        }
    }
}
