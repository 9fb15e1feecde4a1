/*
 * Voice settings of the settings part: voice mode, VAD threshold, mic and master gain, echo
 * cancellation, noise suppression and automatic 2G.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.lazy.LazyListScope

internal fun LazyListScope.voiceSettingsSection(vm: BerlogaViewModel) {
}
