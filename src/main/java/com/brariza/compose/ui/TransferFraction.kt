/*
 * Converts a percentage into a 0 to 1 progress fraction.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.TransferProgress

/**
 * A pct of 150 gives 1.5, which is clamped to 1.
 */
class TransferFraction(private val tp: TransferProgress): () -> Float { override fun invoke(): Float = (tp.pct / 100f).coerceIn(0f, 1f) }
