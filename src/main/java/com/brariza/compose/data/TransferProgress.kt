/*
 * Snapshot of one transfer's progress; the no-argument form is inactive, unlabelled and zeroed.
 */
package com.brariza.compose.data

data class TransferProgress(
    val active: Boolean = false, val label: String = "", val pct: Int = 0,
    val loadedMb: Double = 0.0, val totalMb: Double = 0.0, val speedMbPerSec: Double = 0.0
)
