/*
 * Local replacement of the app's server, which cannot be had: a small working server on okhttp3's
 * MockWebServer (one loopback port serves HTTP and the WebSocket upgrades of /ws and /ws-media).
 * State lives in memory and files in a temp folder. Tests and the start command run it in-process
 * and point BerlogaClient.BASE_URL / WS_BASE at url / wsUrl. Each feature adds its routes and
 * WebSocket types in its own file (install* below).
 *
 * WebSocket /ws, server to client:
 *   hello {id}                              the client's id, first message after the upgrade
 *   presence {peers:[{id,username,rawUsername,device,pcName}]}   to everyone on each join/leave
 *   rooms {rooms:[name]}                    the public rooms, on connect (the chat then sends its own
 *                                           list with meta:{name:{isPrivate,owner,icon,members}})
 * WebSocket /ws-media?token&cid, server to client:
 *   media-vstats {watchers}                 how many others watch this client's video
 *
 * Chat (ChatStub.kt), on /ws; a message is {id, room, from, fromUsername, text, ts, summon,
 * rankName, rankIcon, factionName, factionIcon, reactions:{emoji:[username]}, and as sent: sticker?,
 * fileUrl?, fileName?, voiceUrl?, voiceDuration?, replyTo?{id,from,text}, poll?{question,
 * options:[{text, votes:[username]}]}}:
 *   client to server:
 *   chat_join {room}                        history of room; "dm:a:b" opens the direct chat of a and b
 *   chat {room, text, summon?, sticker?, fileUrl?, fileName?, voiceUrl?, voiceDuration?, replyTo?,
 *     poll?{question, options:[{text}]}}   a new message (summon also when text has @all)
 *   chat_react {id, emoji}                  toggles the sender's reaction
 *   chat_vote {id, option}                  toggles the sender's vote (one option per user)
 *   chat_hide {id} / chat_favorite {id}     per user
 *   room_create {room, isPrivate} / room_edit {room, icon, members} / room_leave {room} /
 *   room_delete {room}
 *   server to client:
 *   rooms {rooms, meta}                     per user (private rooms to their members), on connect
 *                                           and on each change
 *   chat_history {room, messages:[message]} on connect for each room, and on chat_join
 *   chat {message}                          to everyone who sees the room
 *   chat_update {message}                   after a reaction, vote or transcription
 *   tag_alert {message}                     a summon to the others in the room, a mention to the named
 *   chat_hidden {room, id} / chat_favorite {id, favorite}   to the user's own clients
 *   chat_error {error}
 *
 * Voice and streams (VoiceStub.kt), on /ws:
 *   client to server:
 *   voice_join {room, muted, deaf, voice2g}  enter room (leaving any other one)
 *   voice_leave {}
 *   voice_update {muted?, deaf?, streaming?, voice2g?}   the member's state; the fields sent change
 *   voice_audio {data, speaking}            one frame: Base64 PCM16 16 kHz or AD8K ADPCM, VAD result
 *   voice_silent {}                         the sender stopped speaking
 *   voice_video {data}                      one camera or screen frame, "data:image/jpeg;base64,..."
 *   server to client:
 *   voice_rooms {rooms:[{id,name,members:[{id,username,nickname,muted,deaf,speaking,streaming,
 *     voice2g,device}]}]}                   on connect, and to everyone on each join, leave or update
 *   voice_audio / voice_silent / voice_video with {from} added: relayed to the other room members
 *   media-vstats {watchers} on /ws-media    each time the number of others in the room changes
 *
 * P2P and remote requests (P2pStub.kt), on /ws:
 *   client to server:
 *   p2p_offer {id, to, fileName, fileSize}  offer a file to client to; id is the sender's transfer id
 *   p2p_answer {id, accept}                 the receiver's answer to offer id
 *   remote_request {to}                     ask client to for remote control
 *   remote_answer {to, accept}              answer the request of client to
 *   server to client:
 *   p2p_offer {id, fromId, fromName, fileName, fileSize}   to the receiver
 *   p2p_accepted {id, fileName}             to the sender, who then POSTs /api/transfer/upload?id=
 *   p2p_declined {id, fileName, by | offline:true}   to the sender: refused by by, or no such receiver
 *   p2p_ready {id, url, fileName, fileSize, fromName}   to the receiver once the file is stored;
 *                                           url is /api/transfer/download?id= (GET|HEAD, ranges)
 *   remote_request {fromId, fromName}       to the target
 *   remote_answer {fromId, fromName, accept}   to the requester
 */
package stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StubUser(
    val username: String,
    var password: String,
    var nickname: String,
    var role: String,
    var xp: Int,
    var rankName: String,
    var rankIcon: String,
    var factionId: String
)

class StubFaction(val id: String, val name: String) {
    val icon get() = "/chevrons/$id.png"
}

/** One request, with the user its token belongs to (null when it has none or an unknown one). */
class StubCall(val req: RecordedRequest, val user: StubUser?) {
    val path: String get() = req.requestUrl?.encodedPath ?: ""
    fun query(name: String): String? = req.requestUrl?.queryParameter(name)
    fun bytes(): ByteArray = req.body.readByteArray()
    fun json(): JSONObject = runCatching { JSONObject(req.body.readUtf8()) }.getOrElse { JSONObject() }
}

/** One open /ws connection. */
class StubClient(val id: String, val user: StubUser, val device: String, val socket: WebSocket) {
    @Volatile var media: WebSocket? = null
    fun send(o: JSONObject) { socket.send(o.toString()) }
}

class StubServer : Closeable {
    private var server = MockWebServer()
    val dir: File = Files.createTempDirectory("berloga-stub").toFile()
    /** Root of the users' storage archive (chat uploads and voice notes live in it too). */
    val storageRoot: File = File(dir, "storage").apply { mkdirs() }
    val users = LinkedHashMap<String, StubUser>()
    val factions = listOf(
        StubFaction("loner", "Одиночки"), StubFaction("duty", "Долг"), StubFaction("freedom", "Свобода"),
        StubFaction("clear_sky", "Чистое Небо"), StubFaction("mercenary", "Наёмники")
    )
    private val tokens = HashMap<String, String>()
    val clients = CopyOnWriteArrayList<StubClient>()
    val rooms = mutableListOf("general", "zona")
    private val routes = HashMap<String, (StubCall) -> MockResponse>()
    private val wsTypes = HashMap<String, (StubClient, JSONObject) -> Unit>()
    private var nextClient = 1
    /** Every open socket, /ws and /ws-media, so close() can cut them all. */
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    /** Called with each client whose /ws connection opens, after hello and rooms. */
    val onJoin = CopyOnWriteArrayList<(StubClient) -> Unit>()
    /** Called with each client whose /ws connection ends. */
    val onLeave = CopyOnWriteArrayList<(StubClient) -> Unit>()
    /** Others who can watch cid's video; the voice feature counts the members of its room. */
    @Volatile var watchersOf: (String) -> Int = { 0 }

    init {
        addUser(StubUser("strelok", "zona2026", "Стрелок", "admin", 1200, "Ветеран", "/ranks/veteran.png", "freedom"))
        addUser(StubUser("ann", "anomaly", "Аня", "user", 150, "Новичок", "/ranks/novice.png", "duty"))
        installAuth()
        installChat()
        installVoice()
        installStorage()
        installP2p()
        installAi()
        installAdmin()
        installUpdate()
    }

    /** http://127.0.0.1:port, no trailing slash. */
    val url: String get() = server.url("/").toString().trimEnd('/')
    val wsUrl: String get() = url.replaceFirst("http", "ws")

    /** A port given explicitly makes MockWebServer bind with SO_REUSEADDR, which restart() needs. */
    fun start(port: Int = ServerSocket(0).use { it.localPort }): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    /** Restarts on the same port, keeping users and tokens: every open connection is cut. */
    fun restart() {
        val port = server.port
        sockets.clear()
        server.shutdown()
        server = MockWebServer()
        start(port)
    }

    override fun close() {
        sockets.forEach { runCatching { it.cancel() } }
        server.shutdown()
        dir.deleteRecursively()
    }

    fun addUser(u: StubUser) = synchronized(this) { users[u.username] = u }

    /** A new session token for username. */
    fun issueToken(username: String): String = synchronized(this) {
        UUID.randomUUID().toString().also { tokens[it] = username }
    }

    fun userOf(token: String?): StubUser? = synchronized(this) { token?.let { tokens[it] }?.let { users[it] } }

    fun faction(id: String) = factions.firstOrNull { it.id == id }

    fun route(method: String, path: String, handler: (StubCall) -> MockResponse) {
        routes["$method $path"] = handler
    }

    fun onWs(type: String, handler: (StubClient, JSONObject) -> Unit) {
        wsTypes[type] = handler
    }

    fun broadcast(o: JSONObject) = clients.forEach { it.send(o) }

    private fun tokenOf(r: RecordedRequest): String? {
        r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        r.getHeader("Cookie")?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("sid=") }
            ?.removePrefix("sid=")?.takeIf { it.isNotEmpty() }?.let { return it }
        return r.requestUrl?.queryParameter("token")
    }

    private fun handle(r: RecordedRequest): MockResponse {
        val call = StubCall(r, userOf(tokenOf(r)))
        return when (call.path) {
            "/ws" -> call.user?.let { mainSocket(it, call.query("device") ?: "") } ?: error(401, "Не авторизован")
            "/ws-media" -> call.user?.let { mediaSocket(call.query("cid") ?: "") } ?: error(401, "Не авторизован")
            else -> routes["${r.method} ${call.path}"]?.invoke(call)
                ?: routes["${r.method} ${call.path.substringBeforeLast('/')}/*"]?.invoke(call)
                ?: error(404, "Не найдено: ${call.path}")
        }
    }

    /** Tracks the socket and answers a close from the app, so no connection outlives its use. */
    private open inner class Tracked : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets.add(webSocket) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(webSocket) }
    }

    private fun mainSocket(user: StubUser, device: String) = MockResponse().withWebSocketUpgrade(object : Tracked() {
        var client: StubClient? = null
        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            val c = synchronized(this@StubServer) { StubClient("c${nextClient++}", user, device, webSocket) }
            client = c
            clients.add(c)
            c.send(JSONObject().put("type", "hello").put("id", c.id))
            c.send(roomsMessage())
            onJoin.forEach { it(c) }
            broadcast(presenceMessage())
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val c = client ?: return
            val o = runCatching { JSONObject(text) }.getOrNull() ?: return
            wsTypes[o.optString("type")]?.invoke(c, o)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { super.onClosed(webSocket, code, reason); gone() }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { super.onFailure(webSocket, t, response); gone() }
        private fun gone() {
            val c = client ?: return
            client = null
            if (clients.remove(c)) {
                onLeave.forEach { it(c) }
                broadcast(presenceMessage())
            }
        }
    })

    private fun mediaSocket(cid: String) = MockResponse().withWebSocketUpgrade(object : Tracked() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            clients.firstOrNull { it.id == cid }?.media = webSocket
            webSocket.send(JSONObject().put("type", "media-vstats").put("watchers", watchersOf(cid)).toString())
        }
    })

    fun presenceMessage(): JSONObject = JSONObject().put("type", "presence").put("peers", JSONArray().apply {
        clients.forEach { c ->
            put(JSONObject().put("id", c.id).put("username", c.user.nickname).put("rawUsername", c.user.username)
                .put("device", c.device))
        }
    })

    fun roomsMessage(): JSONObject = synchronized(this) {
        JSONObject().put("type", "rooms").put("rooms", JSONArray(rooms))
    }

    fun json(o: Any, code: Int = 200): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

    fun ok(): MockResponse = json(JSONObject().put("ok", true))

    /** handler for a logged-in caller; 401 for anyone else. */
    fun authed(handler: (StubCall) -> MockResponse): (StubCall) -> MockResponse =
        { c -> if (c.user == null) error(401, "Не авторизован") else handler(c) }

    fun error(code: Int, text: String): MockResponse = json(JSONObject().put("ok", false).put("error", text), code)

    /** The profile fields the app reads from login and /api/auth/me. */
    fun profile(u: StubUser): JSONObject {
        val f = faction(u.factionId)
        return JSONObject().put("username", u.username).put("nickname", u.nickname).put("role", u.role).put("xp", u.xp)
            .put("rank", JSONObject().put("name", u.rankName).put("icon", u.rankIcon))
            .put("faction", JSONObject().put("id", u.factionId).put("name", f?.name ?: "").put("icon", f?.icon ?: ""))
    }
}
