/*
 * Stub server part: login, profile, ping, the user and faction directories, the top list and the
 * rank and faction icons (plain placeholder images, one solid circle in a colour per name).
 */
package stubs

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.installAuth() {
    route("POST", "/api/auth/login") { c ->
        val body = c.json()
        val u = users[body.optString("username")]
        if (u == null || u.password != body.optString("password")) error(401, "Неверный пароль")
        else json(profile(u).put("ok", true).put("token", issueToken(u.username)))
    }
    route("GET", "/api/auth/me") { c -> c.user?.let { json(profile(it)) } ?: error(401, "Не авторизован") }
    route("HEAD", "/api/app/version") { MockResponse() }
    route("GET", "/api/chat/users") { c ->
        if (c.user == null) error(401, "Не авторизован")
        else json(JSONObject().put("users", JSONArray().apply {
            users.values.forEach { put(JSONObject().put("username", it.username).put("nickname", it.nickname)) }
        }))
    }
    route("GET", "/api/factions") {
        json(JSONObject().put("factions", JSONArray().apply {
            factions.forEach { put(JSONObject().put("id", it.id).put("name", it.name).put("icon", it.icon)) }
        }))
    }
    route("GET", "/api/stalkers/top") { c ->
        if (c.user == null) error(401, "Не авторизован")
        else json(JSONObject().put("stalkers", JSONArray().apply {
            val online = clients.map { it.user.username }.toSet()
            users.values.sortedByDescending { it.xp }.forEach { u ->
                val f = faction(u.factionId)
                put(JSONObject().put("username", u.username).put("nickname", u.nickname).put("xp", u.xp)
                    .put("rankName", u.rankName).put("rankIcon", u.rankIcon)
                    .put("factionName", f?.name ?: "").put("factionIcon", f?.icon ?: "")
                    .put("online", u.username in online))
            }
        }))
    }
    route("GET", "/chevrons/*") { c -> iconResponse(c.path) }
    route("GET", "/ranks/*") { c -> iconResponse(c.path) }
}

private fun iconResponse(path: String): MockResponse {
    val rgb = path.hashCode().let { intArrayOf(0x60 + (it and 0x7f), 0x60 + (it shr 8 and 0x7f), 0x60 + (it shr 16 and 0x7f)) }
    return if (path.endsWith(".svg")) {
        val hex = "#%02X%02X%02X".format(rgb[0], rgb[1], rgb[2])
        MockResponse().setHeader("Content-Type", "image/svg+xml")
            .setBody("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"32\" height=\"32\"><circle cx=\"16\" cy=\"16\" r=\"14\" fill=\"$hex\"/></svg>")
    } else {
        MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(circlePng(32, rgb)))
    }
}

/** A size x size RGBA PNG with one filled circle. */
internal fun circlePng(size: Int, rgb: IntArray): ByteArray {
    val raw = ByteArrayOutputStream()
    val c = (size - 1) / 2.0
    val r2 = (size * 0.45) * (size * 0.45)
    for (y in 0 until size) {
        raw.write(0)
        for (x in 0 until size) {
            val inside = (x - c) * (x - c) + (y - c) * (y - c) <= r2
            raw.write(if (inside) rgb[0] else 0); raw.write(if (inside) rgb[1] else 0)
            raw.write(if (inside) rgb[2] else 0); raw.write(if (inside) 255 else 0)
        }
    }
    val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
    val deflated = ByteArrayOutputStream()
    val buf = ByteArray(4096)
    while (!deflater.finished()) deflated.write(buf, 0, deflater.deflate(buf))
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, data: ByteArray) {
        val len = data.size
        out.write(byteArrayOf((len ushr 24).toByte(), (len ushr 16).toByte(), (len ushr 8).toByte(), len.toByte()))
        val td = type.toByteArray() + data
        out.write(td)
        val crc = CRC32().apply { update(td) }.value
        out.write(byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte()))
    }
    chunk("IHDR", byteArrayOf(0, 0, 0, size.toByte(), 0, 0, 0, size.toByte(), 8, 6, 0, 0, 0))
    chunk("IDAT", deflated.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
