/*
 * Stub server part: P2P transfers and remote-control requests relayed between clients. An offer
 * goes to its target client and the answer back to the sender; the accepted file is uploaded whole
 * into the temp folder before the receiver gets its download link (so the download may use byte
 * ranges), and it is deleted when the receiver leaves. Remote-control requests go to their target
 * and the answer back to the requester.
 */
package stubs

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

private class Transfer(val id: String, val from: StubClient, val to: StubClient, val fileName: String) {
    @Volatile var accepted = false
    @Volatile var file: File? = null
}

internal fun StubServer.installP2p() {
    val transfers = ConcurrentHashMap<String, Transfer>()
    /** (requester id, target id) of remote-control requests not answered yet. */
    val remoteAsks = ConcurrentHashMap.newKeySet<Pair<String, String>>()
    val blobs = File(dir, "transfers").apply { mkdirs() }
    fun client(id: String) = clients.firstOrNull { it.id == id }
    fun drop(t: Transfer) { transfers.remove(t.id); t.file?.delete() }

    onWs("p2p_offer") { c, o ->
        val id = o.optString("id").takeIf { it.matches(Regex("[\\w-]{1,64}")) } ?: return@onWs
        val to = client(o.optString("to"))
        if (to == null || to == c) {
            c.send(JSONObject().put("type", "p2p_declined").put("id", id).put("fileName", o.optString("fileName")).put("offline", true))
        } else if (transfers.putIfAbsent(id, Transfer(id, c, to, o.optString("fileName"))) == null) {
            to.send(JSONObject().put("type", "p2p_offer").put("id", id).put("fromId", c.id).put("fromName", c.user.nickname)
                .put("fileName", o.optString("fileName")).put("fileSize", o.optLong("fileSize")))
        }
    }
    onWs("p2p_answer") { c, o ->
        val t = transfers[o.optString("id")]?.takeIf { it.to == c && !it.accepted } ?: return@onWs
        if (o.optBoolean("accept")) {
            t.accepted = true
            t.from.send(JSONObject().put("type", "p2p_accepted").put("id", t.id).put("fileName", t.fileName))
        } else {
            drop(t)
            t.from.send(JSONObject().put("type", "p2p_declined").put("id", t.id).put("fileName", t.fileName).put("by", c.user.nickname))
        }
    }
    route("POST", "/api/transfer/upload") { c ->
        val t = transfers[c.query("id").orEmpty()]?.takeIf { it.accepted && it.file == null && it.from.user == c.user }
            ?: return@route error(404, "Передача не найдена")
        if (t.to !in clients) { drop(t); return@route error(410, "Получатель вне сети") }
        // MockWebServer hands over a body cut short by the sender as it got it.
        val bytes = c.bytes()
        if (c.req.getHeader("Content-Length")?.toLongOrNull()?.let { it != bytes.size.toLong() } == true) return@route error(400, "Файл пришёл не целиком")
        t.file = File(blobs, t.id).apply { writeBytes(bytes) }
        t.to.send(JSONObject().put("type", "p2p_ready").put("id", t.id).put("url", "/api/transfer/download?id=${t.id}")
            .put("fileName", t.fileName).put("fileSize", t.file!!.length()).put("fromName", t.from.user.nickname))
        ok()
    }
    for (m in listOf("GET", "HEAD")) route(m, "/api/transfer/download") { c ->
        val f = transfers[c.query("id").orEmpty()]?.takeIf { it.to.user == c.user }?.file
        when {
            f != null -> fileResponse(c, f)
            m == "HEAD" -> MockResponse().setResponseCode(404)
            else -> error(404, "Передача не найдена")
        }
    }
    // A stored file stays for its receiver when the sender goes.
    onLeave.add { c -> transfers.values.filter { it.to == c || (it.from == c && it.file == null) }.forEach { drop(it) } }

    onWs("remote_request") { c, o ->
        val to = client(o.optString("to"))?.takeIf { it != c } ?: return@onWs
        remoteAsks.add(c.id to to.id)
        to.send(JSONObject().put("type", "remote_request").put("fromId", c.id).put("fromName", c.user.nickname))
    }
    onWs("remote_answer") { c, o ->
        val from = o.optString("to")
        if (remoteAsks.remove(from to c.id)) client(from)?.send(JSONObject().put("type", "remote_answer")
            .put("fromId", c.id).put("fromName", c.user.nickname).put("accept", o.optBoolean("accept")))
    }
}
