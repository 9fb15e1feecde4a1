/*
 * Holds one immutable snapshot of server load, GPU, service flags, voice counts, storage and log
 * text; since it is a data class, changes are made with copy().
 */
package com.brariza.compose.data

/**
 * Every field has a default, so ServerTelemetry() is all zero, false or empty except
 * storageQuotaGb at 100.0; RAM and storage are Double gigabytes, VRAM Int megabytes.
 */
data class ServerTelemetry(
    val uptimeSec: Long = 0,
    val onlineClients: Int = 0,
    val cpuPct: Int = 0,
    val ramUsedGb: Double = 0.0,
    val ramTotalGb: Double = 0.0,
    val gpuName: String = "",
    val gpuTempC: Int = 0, // GPU temperature
    val gpuUtilPct: Int = 0, // GPU utilization %
    val vramUsedMb: Int = 0, // VRAM MB
    val vramTotalMb: Int = 0, // VRAM total MB
    val svcOllama: Boolean = false,
    val svcOllamaProxy: Boolean = false,
    val svcSingBox: Boolean = false,
    val svcCiaDpi: Boolean = false,
    val svcWarp: Boolean = false,
    val svcTurn: Boolean = false,
    val voiceRooms: Int = 0,
    val voiceUsers: Int = 0,
    val storageUsedGb: Double = 0.0,
    val storageQuotaGb: Double = 100.0, // Storage quota
    val serverMac: String = "",
    val logsText: String = "",
)
