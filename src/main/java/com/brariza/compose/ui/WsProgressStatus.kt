package com.brariza.compose.ui

internal fun wsProgressStatus(
    viewModel: BerlogaViewModel,
    pctStr: String,
    lMb: String,
    tMb: String,
    sp: String
) {
    // pctStr and tMb may be empty, leaving only loaded megabytes and speed.
    viewModel.p2pStatus.value = "⬆️ Отправка: ${pctStr}(${lMb}$tMb МБ) • $sp"
}
