/*
 * Builds the account card for one lazy list item: it keeps the editable nickname, the old and new
 * password text and a change-error flag as remembered state. It draws a rounded dark card with a
 * thin border and passes all four state holders to MoreTabUserCardContent, which reads and writes
 * them.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.brariza.compose.ui.theme.BerlogaColors

@Composable
internal fun MoreTabUserCard(vm: BerlogaViewModel, scope: LazyItemScope) = with(scope) {
    // Reset the edited nickname whenever the session nickname changes
    val newNick = remember(vm.session.value.nickname) {
        mutableStateOf(vm.session.value.nickname)
    }
    // The password fields and the error flag have no remember key, so they keep their values
    // across recompositions and reset only when the item leaves composition.
    val oldPass = remember {
        mutableStateOf("")
    }
    val newPass = remember {
        mutableStateOf("")
    }
    val chgErr = remember {
        mutableStateOf(false)
    }
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = BerlogaColors.cardDark),
        border = BorderStroke(1.dp, BerlogaColors.cardBorder)
    ) {
        MoreTabUserCardContent(vm, newNick, chgErr, oldPass, newPass)
    }
}
