/*
 * Account card and the top list of stalkers.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun LazyListScope.profileSection(vm: BerlogaViewModel) {
    item { MoreTabUserCard(vm, this) }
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
}
