/*
 * Each call raises the same fixed toast through vm.showToast, and the class holds nothing but vm.
 */
package com.brariza.compose.ui

/**
 * Кнопка «Копировать»: показывает тост о том, что текст скопирован.
 */
class CopyTextAction(
    private val vm: BerlogaViewModel
) : () -> Unit {
    override fun invoke() {
        vm.showToast("📋 Текст скопирован")
    }
}
