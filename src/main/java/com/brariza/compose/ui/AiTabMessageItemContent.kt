/*
 * Draws one AI chat message as a rounded bubble inside a lazy list item. User messages align to
 * the end edge and other messages to the start edge. The list calls the object with an index, the
 * scope, the composer and change flags. That call is passed on to the composable lambda, which
 * reads the message from `items` at that index.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariza.compose.data.AiMessage
import com.brariza.compose.ui.theme.BerlogaColors

/** Item content of the AiTab message list: a bubble aligned to the sender's side. */
class AiTabMessageItemContent(
    private val items: List<AiMessage>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * The index is used directly on `items`, so it must lie within the list the object was built
     * with, or the call throws.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val msg = items[index]
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (msg.isUser) Alignment.End else Alignment.Start,
        ) {
            val shape = RoundedCornerShape(14.dp)
            // The width is capped at 320dp, so long text wraps instead of stretching the bubble.
            // User and other messages get different fill colors but the same 1dp border.
            Surface(
                modifier = Modifier.widthIn(max = 320.dp),
                shape = shape,
                color = if (msg.isUser) Color(0xFF13291B) else BerlogaColors.cardDark,
                border = BorderStroke(1.dp, BerlogaColors.cardBorder),
            ) {
                // Empty text shows a placeholder only while streaming; for example, text "" with
                // isStreaming true shows it, and text "Hi" shows "Hi" either way.
                Text(
                    text = msg.text.ifEmpty { if (msg.isStreaming) "Думаю..." else "" },
                    modifier = Modifier.padding(11.dp),
                    color = BerlogaColors.textPrimary,
                    fontSize = 14.sp,
                )
            }
        }
    }

    // The composable body is called through its compiled (scope, index, composer, changed) form.
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        (content as ComposableLambda).invoke(scope, index, composer, changed)
    }
}
