/*
 * Zero-argument callback that sets the shared openedModule state to the voice module.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

class OpenVoiceModuleAction(private val openedModule: MutableState<Int?>): () -> Unit { override fun invoke() { openedModule.value = MODULE_VOICE } }
