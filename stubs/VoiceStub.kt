/*
 * Stub server part: voice rooms with their members and the state each reports, and the relay of
 * audio frames, silence and video frames to the other members of the sender's room over /ws. The
 * watchers of a member's video are the others in its room; /ws-media hears each change of that
 * number. Two rooms always exist; «Основная» is also the name and id the app falls back on.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject

/** One member of a voice room: its connection and the state it reported. */
private class VoiceSeat(val client: StubClient) {
    var muted = false
    var deaf = false
    var speaking = false
    var streaming = false
    var voice2g = false
    /** The watcher count last sent to its /ws-media (-1: none yet), so only changes are sent. */
    var watchersSent = -1

    fun json(): JSONObject = JSONObject().put("id", client.id).put("username", client.user.username)
        .put("nickname", client.user.nickname).put("muted", muted).put("deaf", deaf).put("speaking", speaking)
        .put("streaming", streaming).put("voice2g", voice2g).put("device", client.device)
}

internal fun StubServer.installVoice() {
    val rooms = linkedMapOf<String, MutableList<VoiceSeat>>("Основная" to mutableListOf(), "Штаб" to mutableListOf())
    val lock = Any()
    fun seatOf(c: StubClient) = rooms.values.flatten().firstOrNull { it.client === c }
    fun vstats(n: Int) = JSONObject().put("type", "media-vstats").put("watchers", n).toString()
    fun list() = JSONObject().put("type", "voice_rooms").put("rooms", JSONArray().apply {
        rooms.forEach { (id, seats) -> put(JSONObject().put("id", id).put("name", id).put("members", JSONArray(seats.map { it.json() }))) }
    })
    watchersOf = { cid -> synchronized(lock) { rooms.values.firstOrNull { r -> r.any { it.client.id == cid } }?.let { it.size - 1 } ?: 0 } }

    /**
     * After a change: new watcher counts to each member's /ws-media, the list to everyone. Sent
     * under the lock, so two changes on two sockets cannot reach a client in the wrong order.
     */
    fun changed() = synchronized(lock) {
        rooms.values.forEach { seats ->
            seats.forEach { s ->
                val media = s.client.media
                if (media != null && s.watchersSent != seats.size - 1) {
                    s.watchersSent = seats.size - 1
                    media.send(vstats(s.watchersSent))
                }
            }
        }
        broadcast(list())
    }

    fun leave(c: StubClient) {
        synchronized(lock) {
            val s = seatOf(c) ?: return
            rooms.values.forEach { it.remove(s) }
            if (s.watchersSent > 0) c.media?.send(vstats(0))
        }
        changed()
    }

    /** Sends o, with its sender's id added, to the others in the sender's room. */
    fun relay(c: StubClient, o: JSONObject, speaking: Boolean?) {
        val others = synchronized(lock) {
            val s = seatOf(c) ?: return
            speaking?.let { s.speaking = it }
            rooms.values.first { s in it }.filter { it !== s }.map { it.client }
        }
        o.put("from", c.id)
        others.forEach { it.send(o) }
    }

    onJoin.add { c -> synchronized(lock) { c.send(list()) } }
    onLeave.add { leave(it) }
    onWs("voice_join") { c, o ->
        synchronized(lock) {
            rooms.values.forEach { r -> r.removeAll { it.client === c } }
            rooms.getOrPut(o.optString("room").ifEmpty { "Основная" }) { mutableListOf() }.add(VoiceSeat(c).apply {
                muted = o.optBoolean("muted"); deaf = o.optBoolean("deaf"); voice2g = o.optBoolean("voice2g")
            })
        }
        changed()
    }
    onWs("voice_leave") { c, _ -> leave(c) }
    onWs("voice_update") { c, o ->
        synchronized(lock) {
            val s = seatOf(c) ?: return@onWs
            if (o.has("muted")) s.muted = o.optBoolean("muted")
            if (o.has("deaf")) s.deaf = o.optBoolean("deaf")
            if (o.has("streaming")) s.streaming = o.optBoolean("streaming")
            if (o.has("voice2g")) s.voice2g = o.optBoolean("voice2g")
        }
        changed()
    }
    onWs("voice_audio") { c, o -> relay(c, o, o.optBoolean("speaking")) }
    onWs("voice_silent") { c, o -> relay(c, o, false) }
    onWs("voice_video") { c, o -> relay(c, o, null) }
}
