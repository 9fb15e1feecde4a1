/*
 * The assistant's chat: messages, the question field, send and voice input.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariza.compose.ui.theme.BerlogaColors

@Suppress("UNCHECKED_CAST")
@Composable
fun AiTab(vm: BerlogaViewModel, onVoiceInputAi: () -> Unit) {
    val msgs = vm.aiMessages
    val listState = rememberLazyListState()
    var input by rememberSaveable { mutableStateOf("") }
    // The Terminal tab loads the status on its click; the Bento module has no such click.
    LaunchedEffect(Unit) { if (vm.aiStatus.value.isEmpty()) vm.loadAiStatus() }
    LaunchedEffect(msgs.size) { if (msgs.isNotEmpty()) listState.animateScrollToItem(msgs.size - 1) }
    val send = { vm.sendAiPrompt(input); input = "" }

    Column(Modifier.fillMaxSize().background(BerlogaColors.bgDark)) {
        if (vm.aiStatus.value.isNotEmpty()) {
            Text(vm.aiStatus.value, color = BerlogaColors.textMuted, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
        }
        // A static line: an indeterminate indicator would animate without end.
        if (vm.aiBusy.value) Text("⏳ Призрак работает...", color = BerlogaColors.amber, fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 12.dp))
        val keyOf = AiTabKeySelector(AiMessageIdSelector, msgs)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(
                msgs.size,
                key = { keyOf(it)!! },
                contentType = AiTabContentTypeSelector(AiTabNullContentType, msgs),
                itemContent = AiTabMessageItemContent(msgs) as @Composable LazyItemScope.(Int) -> Unit
            )
        }
        Row(
            Modifier.fillMaxWidth().background(BerlogaColors.surfaceDark).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = input, onValueChange = { input = it }, placeholder = AiPromptPlaceholder.content,
                maxLines = 4, modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onVoiceInputAi) {
                Icon(Icons.Filled.Mic, contentDescription = "Голосовой ввод", tint = BerlogaColors.accent)
            }
            IconButton(onClick = send, enabled = input.isNotBlank() && !vm.aiBusy.value, content = SendIcon.content)
        }
    }
}
