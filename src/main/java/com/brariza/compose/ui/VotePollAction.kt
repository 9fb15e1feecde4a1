/*
 * Binds one poll message so the option list only has to pass the chosen index, and the vote is
 * sent with that message's id.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.ChatMessage

/**
 * Выбор варианта опроса: принимает индекс варианта и зовёт vm.votePoll(m.id, i).
 */
class VotePollAction(
    private val vm: BerlogaViewModel,
    private val m: ChatMessage
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        vm.votePoll(m.id, i)
    }
}
