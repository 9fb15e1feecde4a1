/*
 * Stub server part: chat rooms (public ones in the core list, private ones with an owner and
 * members, direct chats "dm:a:b" opened on their first join), messages with ids, times and the
 * sender's rank and faction, history per room, reactions and poll votes toggled here and sent
 * back to the room, hide and favourite per user, summons and mentions as tag alerts to the others,
 * and stickers. Attachments and voice notes go through the storage endpoints (chat_uploads,
 * chat_voice). Plain stand-ins, no model behind them: a generated sticker is a square in a colour
 * taken from the prompt, and a transcription tells what the voice file is (name, size, length).
 */
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

private class ChatRoom(var icon: String = "💬", val isPrivate: Boolean = false, var owner: String = "", val members: MutableList<String> = mutableListOf())

internal fun StubServer.installChat() {
    val lock = Any()
    val meta = LinkedHashMap<String, ChatRoom>()
    val history = HashMap<String, MutableList<JSONObject>>()
    val hidden = HashMap<String, MutableSet<String>>()
    val favorites = HashMap<String, MutableSet<String>>()
    val stickers = LinkedHashMap<String, String>()
    val stickerImages = HashMap<String, ByteArray>()
    var seq = 1
    fun room(name: String) = meta.getOrPut(name) { ChatRoom() }
    fun canSee(u: StubUser, name: String) = synchronized(lock) {
        name in rooms || meta[name]?.let { it.isPrivate && u.username in it.members } == true
    }
    fun roomsFor(u: StubUser) = synchronized(lock) {
        val names = rooms + meta.keys.filter { it !in rooms && canSee(u, it) }
        JSONObject().put("type", "rooms").put("rooms", JSONArray(names)).put("meta", JSONObject().apply {
            names.forEach { n -> val r = room(n); put(n, JSONObject().put("isPrivate", r.isPrivate).put("owner", r.owner).put("icon", r.icon).put("members", JSONArray(r.members))) }
        })
    }
    fun roomsChanged() = clients.forEach { it.send(roomsFor(it.user)) }
    fun historyFor(u: StubUser, name: String) = synchronized(lock) {
        val mine = hidden[u.username].orEmpty()
        JSONObject().put("type", "chat_history").put("room", name)
            .put("messages", JSONArray(history[name].orEmpty().filter { it.getString("id") !in mine }))
    }
    fun toRoom(name: String, o: JSONObject) = clients.filter { canSee(it.user, name) }.forEach { it.send(o) }
    fun fail(c: StubClient, text: String) = c.send(JSONObject().put("type", "chat_error").put("error", text))
    fun message(id: String) = synchronized(lock) { history.values.flatten().firstOrNull { it.getString("id") == id } }
    fun updated(m: JSONObject) = toRoom(m.getString("room"), JSONObject(m.toString()).put("type", "chat_update"))
    fun mayManage(u: StubUser, name: String) = u.role == "admin" || meta[name]?.owner == u.username
    fun dropRoom(name: String) = synchronized(lock) { rooms.remove(name); meta.remove(name); history.remove(name) }

    onJoin.add { c ->
        c.send(roomsFor(c.user))
        roomsFor(c.user).getJSONArray("rooms").let { rs -> for (i in 0 until rs.length()) c.send(historyFor(c.user, rs.getString(i))) }
    }
    onWs("chat_join") { c, o ->
        val name = o.optString("room")
        val dm = name.removePrefix("dm:").split(':')
        synchronized(lock) {
            if (name.startsWith("dm:") && name !in meta && dm.size == 2 && c.user.username in dm && dm.all { it in users }) {
                meta[name] = ChatRoom("✉️", true, "", dm.toMutableList())
                roomsChanged()
            }
        }
        if (canSee(c.user, name)) c.send(historyFor(c.user, name))
    }
    onWs("chat") { c, o ->
        val name = o.optString("room")
        if (!canSee(c.user, name)) return@onWs fail(c, "Нет доступа к комнате $name")
        val text = o.optString("text").trim()
        val u = c.user
        val m = JSONObject().put("type", "chat").put("room", name).put("from", u.nickname).put("fromUsername", u.username)
            .put("text", text).put("ts", System.currentTimeMillis()).put("summon", o.optBoolean("summon") || text.contains("@all"))
            .put("rankName", u.rankName).put("rankIcon", u.rankIcon)
            .put("factionName", faction(u.factionId)?.name ?: "").put("factionIcon", faction(u.factionId)?.icon ?: "")
            .put("reactions", JSONObject())
        for (k in listOf("sticker", "fileUrl", "fileName", "voiceUrl")) o.optString(k).takeIf { it.isNotEmpty() }?.let { m.put(k, it) }
        if (o.has("voiceDuration")) m.put("voiceDuration", o.optDouble("voiceDuration"))
        o.optJSONObject("replyTo")?.let { m.put("replyTo", it) }
        o.optJSONObject("poll")?.let { p ->
            val opts = p.optJSONArray("options") ?: JSONArray()
            m.put("poll", JSONObject().put("question", p.optString("question")).put("options", JSONArray().apply {
                for (i in 0 until opts.length()) put(JSONObject().put("text", opts.optJSONObject(i)?.optString("text") ?: opts.optString(i)).put("votes", JSONArray()))
            }))
        }
        if (text.isEmpty() && listOf("sticker", "fileUrl", "voiceUrl", "poll").none { m.has(it) }) return@onWs
        synchronized(lock) {
            m.put("id", "m${seq++}")
            history.getOrPut(name) { mutableListOf() }.add(m)
            toRoom(name, m)
            // A summon (or @all) calls everyone else in the room, a mention the one named.
            val named = Regex("@([A-Za-z0-9_.-]+)").findAll(text).map { it.groupValues[1] }.toSet()
            val alert = JSONObject(m.toString()).put("type", "tag_alert")
            clients.filter { it.user != u && canSee(it.user, name) && (m.getBoolean("summon") || it.user.username in named) }.forEach { it.send(alert) }
        }
    }
    onWs("chat_react") { c, o ->
        val m = message(o.optString("id"))?.takeIf { canSee(c.user, it.getString("room")) } ?: return@onWs
        synchronized(lock) {
            val r = m.getJSONObject("reactions")
            val emoji = o.optString("emoji")
            val who = (r.optJSONArray(emoji) ?: JSONArray()).let { a -> (0 until a.length()).map { a.getString(it) } }
            val now = if (c.user.username in who) who - c.user.username else who + c.user.username
            if (now.isEmpty()) r.remove(emoji) else r.put(emoji, JSONArray(now))
            updated(m)
        }
    }
    onWs("chat_vote") { c, o ->
        val m = message(o.optString("id"))?.takeIf { canSee(c.user, it.getString("room")) } ?: return@onWs
        synchronized(lock) {
            val opts = m.optJSONObject("poll")?.getJSONArray("options") ?: return@onWs
            val pick = o.optInt("option", -1)
            if (pick !in 0 until opts.length()) return@onWs
            // One vote per user: the chosen option toggles, any other vote of the user moves here.
            for (i in 0 until opts.length()) {
                val votes = opts.getJSONObject(i).getJSONArray("votes").let { a -> (0 until a.length()).map { a.getString(it) } }
                val had = c.user.username in votes
                val now = if (i == pick && !had) votes + c.user.username else votes - c.user.username
                opts.getJSONObject(i).put("votes", JSONArray(now))
            }
            updated(m)
        }
    }
    onWs("chat_hide") { c, o ->
        val m = message(o.optString("id")) ?: return@onWs
        synchronized(lock) { hidden.getOrPut(c.user.username) { mutableSetOf() }.add(m.getString("id")) }
        val note = JSONObject().put("type", "chat_hidden").put("room", m.getString("room")).put("id", m.getString("id"))
        clients.filter { it.user == c.user }.forEach { it.send(note) }
    }
    onWs("chat_favorite") { c, o ->
        val id = message(o.optString("id"))?.getString("id") ?: return@onWs
        val on = synchronized(lock) { favorites.getOrPut(c.user.username) { mutableSetOf() }.let { if (!it.remove(id)) it.add(id) else false } }
        c.send(JSONObject().put("type", "chat_favorite").put("id", id).put("favorite", on))
    }
    onWs("room_create") { c, o ->
        val name = o.optString("room").trim()
        synchronized(lock) {
            // On a refusal the creator's list comes back too, so the app leaves the room it opened.
            val refusal = when {
                name.isEmpty() || name.length > 32 || name.startsWith("dm:") || name.contains(' ') -> "Недопустимое имя комнаты"
                name in rooms || name in meta -> if (canSee(c.user, name)) null else "Комната $name уже есть"
                o.optBoolean("isPrivate") -> { meta[name] = ChatRoom("🔒", true, c.user.username, mutableListOf(c.user.username)); null }
                else -> { rooms.add(name); room(name).owner = c.user.username; null }
            }
            if (refusal != null) { fail(c, refusal); c.send(roomsFor(c.user)) } else roomsChanged()
        }
    }
    onWs("room_edit") { c, o ->
        val name = o.optString("room")
        synchronized(lock) {
            val r = meta[name]
            if (r == null || !mayManage(c.user, name)) return@onWs fail(c, "Править комнату может только её владелец")
            o.optString("icon").takeIf { it.isNotBlank() }?.let { r.icon = it }
            if (r.isPrivate && o.has("members")) {
                val a = o.getJSONArray("members")
                val now = (0 until a.length()).map { a.getString(it).trim().removePrefix("@") }.filter { it in users }
                r.members.retainAll { it == r.owner }
                r.members.addAll(now.filter { it != r.owner }.distinct())
            }
            roomsChanged()
        }
    }
    onWs("room_leave") { c, o ->
        val name = o.optString("room")
        synchronized(lock) {
            val r = meta[name]?.takeIf { it.isPrivate && c.user.username in it.members } ?: return@onWs fail(c, "Покинуть можно только закрытую комнату")
            r.members.remove(c.user.username)
            if (r.members.isEmpty()) dropRoom(name) else if (r.owner == c.user.username) r.owner = r.members.first()
            roomsChanged()
        }
    }
    onWs("room_delete") { c, o ->
        val name = o.optString("room")
        synchronized(lock) {
            val dm = meta[name]?.let { it.isPrivate && it.owner.isEmpty() && c.user.username in it.members } == true
            if (name == "general" || !(canSee(c.user, name) && (dm || mayManage(c.user, name)))) return@onWs fail(c, "Нет прав удалить комнату $name")
            dropRoom(name)
            roomsChanged()
        }
    }

    route("GET", "/api/stickers/list", authed {
        json(JSONObject().put("ok", true).put("stickers", JSONArray(synchronized(lock) { stickers.keys.toList() })))
    })
    route("POST", "/api/stickers/generate", authed { c ->
        val prompt = c.json().optString("prompt").trim()
        if (prompt.isEmpty()) return@authed error(400, "Опиши стикер")
        val img = BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB)
        img.createGraphics().apply { color = Color(prompt.hashCode() and 0xFFFFFF); fillRoundRect(0, 0, 128, 128, 32, 32); dispose() }
        val id = UUID.randomUUID().toString().take(8)
        val url = "/api/stickers/img/$id.png"
        synchronized(lock) {
            stickerImages[id] = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
            stickers[url] = c.user!!.username
        }
        json(JSONObject().put("ok", true).put("url", url))
    })
    route("GET", "/api/stickers/img/*") { c ->
        synchronized(lock) { stickerImages[c.path.substringAfterLast('/').removeSuffix(".png")] }
            ?.let { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(it)) } ?: error(404, "Нет такого стикера")
    }
    route("DELETE", "/api/stickers/delete", authed { c ->
        val url = c.query("url").orEmpty()
        synchronized(lock) {
            val owner = stickers[url] ?: return@authed error(404, "Нет такого стикера")
            if (owner != c.user!!.username && c.user.role != "admin") return@authed error(403, "Это не твой стикер")
            stickers.remove(url)
            stickerImages.remove(url.substringAfterLast('/').removeSuffix(".png"))
        }
        ok()
    })
    route("POST", "/api/ai/transcribe", authed { c ->
        val b = c.json()
        val m = message(b.optString("msgId"))?.takeIf { canSee(c.user!!, it.getString("room")) } ?: return@authed error(404, "Сообщение не найдено")
        val rel = b.optString("fileUrl").queryParam("path")
        val f = rel?.let { storageFile(it) }?.takeIf { it.isFile } ?: return@authed error(404, "Файл не найден")
        val text = "Стенд-ин расшифровки, модели нет: голосовое %.1f с, %d байт, файл %s".format(java.util.Locale.ROOT, m.optDouble("voiceDuration", 0.0), f.length(), f.name)
        synchronized(lock) { m.put("text", text); updated(m) }
        json(JSONObject().put("ok", true).put("text", text))
    })
}

/** The value of query parameter name in a server path such as "/api/storage/download?path=a%2Fb". */
private fun String.queryParam(name: String): String? =
    substringAfter('?', "").split('&').map { it.split('=', limit = 2) }.firstOrNull { it[0] == name && it.size == 2 }
        ?.let { java.net.URLDecoder.decode(it[1], "UTF-8") }
