/*
 * Builds a Wake-on-LAN magic packet from a 12-character hex MAC and sends it over one UDP socket
 * to two addresses on ports 9 and 7 (a setting: wolTargets). It then reports the result on the main
 * thread.
 */
package com.brariza.compose.ui

/** Where the magic packet goes: each address on each port. Tests point it at 127.0.0.1. */
@Volatile internal var wolTargets = listOf("255.255.255.255", "203.0.113.10") to listOf(9, 7)

/**
 * Отправляет Wake-on-LAN Magic Packet для MAC-адреса `hex` (12 hex-символов)
 * на широковещательный и внешний адрес, порты 9 и 7.
 * Выполняется внутри корутины (suspend).
 */
internal class SendWolCoroutine(
    private val hex: String,
    private val model: BerlogaViewModel,
) {
    suspend fun run() {
        try {
            // Each byte is parsed from two hex characters. A string that is shorter than 12
            // characters or not hex throws, and the outer catch shows the error.
            val mac = ByteArray(6) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            // 6 байт 0xFF, затем MAC 16 раз
            val packet = ByteArray(6 + 16 * 6) { if (it < 6) 0xFF.toByte() else mac[(it - 6) % 6] }
            java.net.DatagramSocket().use { sock ->
                sock.broadcast = true
                val (ips, ports) = wolTargets
                // A failed send is skipped; only when none went out is the last error shown.
                var sent = 0
                var lastError: Exception? = null
                for (ip in ips) {
                    val addr = java.net.InetAddress.getByName(ip)
                    for (port in ports) {
                        try {
                            sock.send(java.net.DatagramPacket(packet, packet.size, addr, port))
                            sent++
                        } catch (e: Exception) { lastError = e }
                    }
                }
                if (sent == 0 && lastError != null) throw lastError
            }
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                WolSentStatus(model).run()
            }
        } catch (e: Exception) {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                WolErrorStatus(model, e).run()
            }
        }
    }
}
