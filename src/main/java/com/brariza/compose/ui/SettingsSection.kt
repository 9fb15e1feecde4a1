/*
 * Settings part: switches, voice sliders, sound tests, font size, update check, cache, proxy
 * browser and logout.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.lazy.LazyListScope

internal fun LazyListScope.settingsSection(vm: BerlogaViewModel, onOpenProxyBrowser: () -> Unit) {
    voiceSettingsSection(vm)
}
