/*
 * The Terminal SYS tab: the account card and top list, P2P, settings and, for admins, the admin
 * part, each a section of one scrolling list. The Bento profile, P2P and admin panes show the same
 * sections (BentoPaneContent).
 */
package com.brariza.compose.ui

import androidx.compose.runtime.Composable

@Composable
fun MoreTab(vm: BerlogaViewModel, onPickP2pFile: (String) -> Unit, onOpenProxyBrowser: () -> Unit) {
    SectionList {
        profileSection(vm)
        p2pSection(vm, onPickP2pFile)
        settingsSection(vm, onOpenProxyBrowser)
        if (vm.session.value.role == "admin") adminSection(vm)
    }
}
