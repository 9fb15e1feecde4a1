/*
 * The one view model of the app. It owns the network client, the voice engine and the preferences,
 * and holds every piece of state the screens read, as Compose state so that writing a value
 * recomposes its readers. Methods are called from the UI on the main thread; network work runs on
 * Dispatchers.IO and every state write hops back to Main. The result handlers of many actions
 * live beside this file as BerlogaViewModel extensions (authenticateDone, applyAutoLogin, ...).
 */
package com.brariza.compose.ui

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.OpenableColumns
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brariza.compose.BuildConfig
import com.brariza.compose.MainActivity
import com.brariza.compose.R
import com.brariza.compose.ai.AndroidAiTools
import com.brariza.compose.data.AdminDeviceItem
import com.brariza.compose.data.AdminUserItem
import com.brariza.compose.data.AiMessage
import com.brariza.compose.data.ChatMessage
import com.brariza.compose.data.ChatPoll
import com.brariza.compose.data.ChatPollOption
import com.brariza.compose.data.ChatUserItem
import com.brariza.compose.data.FactionItem
import com.brariza.compose.data.PeerInfo
import com.brariza.compose.data.ReplyRef
import com.brariza.compose.data.RoomMeta
import com.brariza.compose.data.ServerTelemetry
import com.brariza.compose.data.StorageItem
import com.brariza.compose.data.StreamTile
import com.brariza.compose.data.TopStalker
import com.brariza.compose.data.TransferOffer
import com.brariza.compose.data.TransferProgress
import com.brariza.compose.data.UserSession
import com.brariza.compose.data.VoiceMember
import com.brariza.compose.data.VoiceRoom
import com.brariza.compose.media.VoiceEngine
import com.brariza.compose.network.BerlogaClient
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Constructing it reads the saved settings and, when a token is stored, starts the session at once
 * (see init). onCleared raises the socket generation, closes the client, stops the voice engine
 * and discards a running voice note and player.
 */
class BerlogaViewModel(application: Application) : AndroidViewModel(application) {

    // ── Infrastructure ────────────────────────────────────────────────────────

    val applicationCtx: Application = application
    /**
     * One preferences file holds the session cache, the token, device_uid, the voice_* values, the
     * UI switches and the update markers (pending_bento_*, snoozed_bento_mtime). logout removes
     * only token and session_cache, so device_uid and the settings survive it.
     */
    val prefs: SharedPreferences = application.getSharedPreferences("berloga", Context.MODE_PRIVATE)
    /**
     * The one client for HTTP and both sockets. Its authToken is set from the cache in
     * loadSessionCache and emptied in logout, and authedUrl reads it.
     */
    val client = BerlogaClient(application)
    /**
     * The audio, silence and video callbacks send to the socket directly from the engine's thread.
     * The preview, stop and error callbacks hop to Main through onMain because they write Compose
     * state.
     */
    val voiceEngine = VoiceEngine(
        application,
        onSendAudio = { data, speaking -> sendVoiceFrame(data, speaking) },
        onSendSilent = { sendVoiceSilence() },
        onSendVideoFrame = { dataUrl -> sendVideoFrame(dataUrl) },
        onLocalPreviewFrame = { bmp -> onMain { updateLocalStreamTile(bmp) } },
        onScreenStopped = { onMain { stopVoiceStreaming() } },
        onScreenError = { msg -> onMain { showVoiceToast(msg) } }
    )
    /** Set by reconnectWs while a delayed reconnect is waiting. */
    var reconnectPending = false

    // ── Session ───────────────────────────────────────────────────────────────

    val session = mutableStateOf(UserSession())
    /**
     * Raised by login, and by loadSessionCache when only a bare token is stored.
     */
    val isLoading = mutableStateOf(false)
    /**
     * Also the loop condition of the ping job in startSessionConnections, so setting it to false
     * ends that loop at its next round.
     */
    val isLoggedIn = mutableStateOf(false)
    val authError = mutableStateOf<String?>(null)
    /**
     * Filled by startSessionConnections. changeFaction looks up a faction's name here and falls
     * back to the id.
     */
    val factions = mutableStateListOf<FactionItem>()

    // ── Connection ────────────────────────────────────────────────────────────

    val wsConnected = mutableStateOf(false)
    /**
     * Replaced in full by each "presence" message. sendP2pFile reads names from it for its status
     * line.
     */
    val onlinePeers = mutableStateListOf<PeerInfo>()
    /**
     * The id the server gives in "hello". It keys the own entry in markSpeaking and opens the
     * media socket. logout empties it.
     */
    val myClientId = mutableStateOf("")
    /**
     * Starts at -1 until the ping loop hands its first result to SessionPingUpdate.
     */
    val netPingMs = mutableStateOf(-1L)

    // ── General UI ────────────────────────────────────────────────────────────

    val toastMsg = mutableStateOf<String?>(null)
    /** Terminal tab: 0 CHAT, 1 VOICE, 2 AI, 3 FS, 4 SYS. */
    val activeTab = mutableStateOf(0)
    /** A Bento module the screen is asked to open (MODULE_*), cleared once opened. */
    val pendingOpenModule = mutableStateOf<Int?>(null)

    // ── Settings ──────────────────────────────────────────────────────────────

    val snowEnabled = mutableStateOf(false)
    val performanceMode = mutableStateOf(false)
    val colorScheme = mutableStateOf("stalker")
    val fontScaleMode = mutableStateOf("normal")
    val notifsEnabled = mutableStateOf(false)
    /**
     * The three sound switches are read by handleChatWs (message, tag) and by setPttPressed
     * (radio) before playSound. setSfxToggles writes all three together.
     */
    val sfxMessages = mutableStateOf(true)
    val sfxTags = mutableStateOf(true)
    val sfxRadio = mutableStateOf(true)

    // ── Chat ──────────────────────────────────────────────────────────────────

    val currentRoom = mutableStateOf("general")
    /**
     * Room names in server order, replaced on every "rooms" message. When that message has meta
     * and the shown room is missing from the list, the view falls back to general.
     */
    val rooms = mutableStateListOf<String>()
    /**
     * Rewritten only when a "rooms" message carries a meta object. Without one, the old entries
     * stay.
     */
    val roomMeta = mutableStateMapOf<String, RoomMeta>()
    /**
     * Lists here are swapped rather than changed in place: each handler builds a new list and
     * assigns it, and the state map sees the assignment as a change.
     */
    val roomMessages = mutableStateMapOf<String, List<ChatMessage>>()
    /**
     * Filled by startSessionConnections. roomDisplayTitle takes direct-chat nicknames from it.
     */
    val chatUsers = mutableStateListOf<ChatUserItem>()
    /**
     * sendChat attaches it to the next message and then clears it. selectRoom also clears it when
     * the room changes.
     */
    val replyTarget = mutableStateOf<ChatMessage?>(null)
    /**
     * Set by a "tag_alert" message and cleared by acceptTagAlert or logout.
     */
    val activeTagAlert = mutableStateOf<ChatMessage?>(null)
    val stickers = mutableStateListOf<String>()
    /**
     * Follows voiceRecorder. startVoiceNoteRecord sets it only after the recorder has started, and
     * stopAndSendVoiceNote clears it before stopping.
     */
    val isRecordingVoiceNote = mutableStateOf(false)
    /**
     * Holds the url as passed to toggleAudioUrl, before BASE_URL and the token are added. A second
     * call with the same url stops playback.
     */
    val playingAudioUrl = mutableStateOf<String?>(null)
    /**
     * Message ids with a transcription in flight. transcribeVoiceNote skips an id that is already
     * marked true.
     */
    val transcribingIds = mutableStateMapOf<String, Boolean>()

    // ── Voice and streams ─────────────────────────────────────────────────────

    val voiceRooms = mutableStateListOf<VoiceRoom>()
    /**
     * Null means no call. joinVoiceRoom starts the engine only on the step from null to a room,
     * and a fresh "hello" re-joins the room held here.
     */
    val myVoiceRoom = mutableStateOf<String?>(null)
    /**
     * Kept across calls: joinVoiceRoom sends the current value in voice_join, and
     * pushVoiceSettings copies it into the engine.
     */
    val voiceMuted = mutableStateOf(false)
    val voiceDeaf = mutableStateOf(false)
    /** "auto", "speaker", "earpiece" or "bluetooth", as VoiceEngine.audioRouteMode. */
    val audioRouteMode = mutableStateOf("auto")
    /** "vad", "always" or "ptt", as VoiceEngine.voiceMode. */
    val voiceMode = mutableStateOf("vad")
    /**
     * Stored as a percent. pushVoiceSettings hands the engine twice this value.
     */
    val vadThresholdPct = mutableStateOf(30)
    /**
     * The gains go to the engine as stored, through pushVoiceSettings. The defaults of 1.0 hold
     * until prefs give other values.
     */
    val micGain = mutableStateOf(1.0f)
    val masterGain = mutableStateOf(1.0f)
    val noiseSuppress = mutableStateOf(true)
    val echoCancel = mutableStateOf(true)
    /**
     * Changed through applyLowBandwidth2G, except in loadVoiceSettings, which sets it from
     * voice_2g without sending anything to the server.
     */
    val lowBandwidth2G = mutableStateOf(false)
    /**
     * Persisted as voice_auto_2g. Turning it off makes setAutoLowBandwidth2G re-apply the saved
     * manual choice.
     */
    val autoLowBandwidth2G = mutableStateOf(true)
    /**
     * Keyed by member id, plus "local" for the own preview. applyVoiceRooms drops the keys of
     * members who no longer stream but keeps "local". leaveVoiceRoom clears the whole map.
     */
    val streamTiles = mutableStateMapOf<String, StreamTile>()
    val fullscreenStreamId = mutableStateOf<String?>(null)
    /**
     * Set by startScreenStream and cleared by leaveVoiceRoom. toggleCameraStream reads it to
     * decide whether stopping the camera ends the stream.
     */
    val isStreamingScreen = mutableStateOf(false)
    /**
     * Set only after startCamera has returned true.
     */
    val isStreamingCam = mutableStateOf(false)
    /** The home screen's name for isStreamingScreen: the same state. */
    val screenStreamRunning get() = isStreamingScreen

    // ── P2P, remote requests, transfers ───────────────────────────────────────

    val pendingOffer = mutableStateOf<TransferOffer?>(null)
    /** (download url, file name) of a received P2P file. */
    val p2pReadyDownloadUrl = mutableStateOf<Pair<String, String>?>(null)
    /** (requester client id, requester name) of a remote-control request. */
    val incomingRemoteFrom = mutableStateOf<Pair<String, String>?>(null)
    /**
     * Free-text status of P2P offers, answers and ready files. p2pDeclined also shows it as a
     * toast.
     */
    val p2pStatus = mutableStateOf("")
    /**
     * A default TransferProgress stands for no transfer. updateTransferProgress fills it from
     * transfer threads. cancelBentoUpdate resets it, and so does a failed streamed storage upload.
     */
    val transferProgress = mutableStateOf(TransferProgress())

    // ── Storage ───────────────────────────────────────────────────────────────

    val storagePath = mutableStateOf("")
    /**
     * Replaced only when a listing succeeds, together with storagePath.
     */
    val storageItems = mutableStateListOf<StorageItem>()
    /**
     * Raised by loadStorage and uploadStorageUri. loadStorage lowers it on success and on failure.
     */
    val storageBusy = mutableStateOf(false)
    val shareLinkResult = mutableStateOf<String?>(null)

    // ── AI ────────────────────────────────────────────────────────────────────

    val aiMessages = mutableStateListOf<AiMessage>()
    /**
     * While this is true, sendAiPrompt returns at once.
     */
    val aiBusy = mutableStateOf(false)

    // ── Profile and admin ─────────────────────────────────────────────────────

    val topStalkers = mutableStateListOf<TopStalker>()
    val adminUsers = mutableStateListOf<AdminUserItem>()
    val adminDevices = mutableStateListOf<AdminDeviceItem>()
    val telemetry = mutableStateOf<ServerTelemetry?>(null)
    /**
     * Raised by adminServerAction before its request is posted.
     */
    val adminBusy = mutableStateOf(false)
    /**
     * Receives sendWol's validation error. The send itself runs in SendWolCoroutine.
     */
    val wolStatus = mutableStateOf("")

    // ── Amber remote pairing ──────────────────────────────────────────────────

    val amberHostIp = mutableStateOf("")
    val amberHostCert = mutableStateOf("")
    val amberPairToken = mutableStateOf("")

    // ── App update ────────────────────────────────────────────────────────────

    /** (server mtime ms, size bytes) of an offered update. */
    val availableBentoUpdate = mutableStateOf<Pair<Long, Long>?>(null)
    /**
     * Raised by downloadAndInstallBentoUpdate and lowered by cancelBentoUpdate. A finished
     * download goes to the installer only while this is still true.
     */
    val updateDownloading = mutableStateOf(false)
    /**
     * Emptied when a download starts.
     */
    val updateError = mutableStateOf("")

    /**
     * The timer of the latest toast only. showToast cancels the previous timer, so an older timer
     * cannot clear a newer message.
     */
    private var toastJob: Job? = null
    /**
     * The ping loop. It is cancelled on logout and before a new loop starts, so a second
     * startSessionConnections does not leave two loops running.
     */
    private var pingJob: Job? = null
    /**
     * Counts main-socket openings. connectWs, logout and onCleared raise it, and a socket callback
     * acts only while its captured number is still the current one.
     */
    private var wsGeneration = 0

    /**
     * The settings are read before loadSessionCache, which may already start the session and its
     * socket.
     */
    init {
        loadSettings()
        loadVoiceSettings()
        loadSessionCache()
    }

    /** Runs block on the main thread; engine and socket callbacks arrive on their own threads. */
    private fun onMain(block: suspend () -> Unit) {
        // The call returns at once. block runs later on Main inside viewModelScope, so it does not
        // run once the view model has been cleared.
        viewModelScope.launch(Dispatchers.Main) { block() }
    }

    /** The text of key in o, or def when the key is missing or JSON null. */
    fun strOrEmpty(o: JSONObject, key: String, def: String = ""): String = o.strOrEmpty(key, def)

    /**
     * Example: "A" is shown at 0 s and "B" at 1 s. A's timer is cancelled, and B stays until 4.5
     * s. The equality check keeps the timer from clearing a message written into toastMsg in the
     * meantime.
     */
    fun showToast(msg: String) {
        toastMsg.value = msg
        toastJob?.cancel()
        toastJob = viewModelScope.launch {
            delay(3500)
            if (toastMsg.value == msg) toastMsg.value = null
        }
    }

    // ── Session ───────────────────────────────────────────────────────────────

    fun login(username: String, password: String) {
        // Both flags are set on Main before the request. authenticateDone or authenticateFailed
        // takes over from there.
        isLoading.value = true
        authError.value = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The server gets the trimmed name, while authenticateDone receives username as
                // typed.
                val res = client.login(username.trim(), password)
                withContext(Dispatchers.Main) { authenticateDone(res, username) }
            } catch (e: Exception) {
                // Any exception from client.login goes to authenticateFailed on Main.
                withContext(Dispatchers.Main) { authenticateFailed(e) }
            }
        }
    }

    /** Stores every field of the session, token included, so the next start logs in without the form. */
    fun saveSessionCache(s: UserSession) {
        // The keys here must match what loadSessionCache reads back. A field added to the session
        // needs changes on both sides.
        val o = JSONObject()
            .put("token", s.token).put("username", s.username).put("nickname", s.nickname)
            .put("role", s.role).put("xp", s.xp).put("rankName", s.rankName).put("rankIcon", s.rankIcon)
            .put("factionId", s.factionId).put("factionName", s.factionName).put("factionIcon", s.factionIcon)
        // apply() writes in the background, while the new value is visible in memory at once.
        prefs.edit().putString("session_cache", o.toString()).apply()
    }

    /**
     * At start: a cached session is shown at once and refreshed from /api/auth/me; with only a
     * saved token, the profile is fetched first.
     */
    private fun loadSessionCache() {
        // Broken JSON in the cache counts as no cache, thanks to runCatching.
        val cached = prefs.getString("session_cache", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        // The cache's token wins. An empty or missing one falls back to the plain "token" key: a
        // cache without a token plus "token" = "x" gives "x".
        val tok = cached?.strOrEmpty("token").orEmpty().ifEmpty { prefs.getString("token", "").orEmpty() }
        // With no token at all, the app stays logged out and nothing is fetched.
        if (tok.isEmpty()) return
        client.authToken = tok
        // A cache without a username cannot rebuild the session, so it is treated like a bare
        // token.
        val hydrated = cached != null && cached.strOrEmpty("username").isNotEmpty()
        if (hydrated) {
            // role defaults to "user" and xp to 0 when the cache lacks them.
            session.value = UserSession(
                token = tok,
                username = cached!!.strOrEmpty("username"),
                nickname = cached.strOrEmpty("nickname"),
                role = cached.strOrEmpty("role", "user"),
                xp = cached.optInt("xp", 0),
                rankName = cached.strOrEmpty("rankName"),
                rankIcon = cached.strOrEmpty("rankIcon"),
                factionId = cached.strOrEmpty("factionId"),
                factionName = cached.strOrEmpty("factionName"),
                factionIcon = cached.strOrEmpty("factionIcon")
            )
            isLoggedIn.value = true
            // Connections start on the cached data, before the server has confirmed the token.
            startSessionConnections()
        } else {
            // Without a cached profile, nothing is marked as logged in yet; isLoading is raised
            // instead.
            isLoading.value = true
        }
        // fetchMe runs in both cases. The hydrated flag tells applyAutoLogin whether connections
        // have already started.
        viewModelScope.launch(Dispatchers.IO) {
            val me = client.fetchMe()
            withContext(Dispatchers.Main) { applyAutoLogin(me, tok, hydrated) }
        }
    }

    fun logout() {
        // Leaving voice first sends voice_leave while the socket is still open, before closeAll
        // below.
        leaveVoiceRoom()
        // This also ends the ping loop at its next check.
        isLoggedIn.value = false
        // Raised before closeAll, so the closing socket's onClosed no longer matches and
        // reconnectWs is not called.
        wsGeneration++
        client.closeAll()
        client.authToken = ""
        // Only the token and the cached profile go; device_uid and the settings stay.
        prefs.edit().remove("token").remove("session_cache").apply()
        pingJob?.cancel()
        session.value = UserSession()
        wsConnected.value = false
        onlinePeers.clear()
        myClientId.value = ""
        // What the next user must not see.
        rooms.clear(); roomMessages.clear(); replyTarget.value = null; activeTagAlert.value = null
        // aiHistory is reset too, so the next user's assistant starts without this conversation.
        aiMessages.clear(); aiHistory = JSONArray(); storageItems.clear(); adminUsers.clear(); adminDevices.clear(); telemetry.value = null
    }

    /** After login: the main socket, the ping loop and the directories the screens need. */
    fun startSessionConnections() {
        // connectWs raises wsGeneration, so callbacks of any earlier socket stop acting.
        connectWs()
        // false marks an automatic check: a failure stays silent and a snoozed version is skipped.
        checkBentoUpdate(false)
        loadStickers()
        // A repeated call replaces the loop instead of adding a second one.
        pingJob?.cancel()
        pingJob = viewModelScope.launch(Dispatchers.IO) {
            // The condition is checked once per 15 s round. logout also cancels the job outright.
            while (isLoggedIn.value) {
                val ms = client.measurePingMs()
                withContext(Dispatchers.Main) { SessionPingUpdate(this@BerlogaViewModel, ms).run() }
                delay(15_000)
            }
        }
        viewModelScope.launch(Dispatchers.IO) {
            // The two fetches run one after the other on IO, and both lists are replaced together
            // on Main.
            val fs = client.fetchFactions()
            val users = client.fetchChatUsers()
            withContext(Dispatchers.Main) {
                factions.clear()
                // Entries that are not objects are skipped, because optJSONObject returns null for
                // them.
                for (i in 0 until fs.length()) fs.optJSONObject(i)?.let {
                    factions.add(FactionItem(it.strOrEmpty("id"), it.strOrEmpty("name"), it.strOrEmpty("icon")))
                }
                chatUsers.clear()
                for (i in 0 until users.length()) users.optJSONObject(i)?.let {
                    // A user without a nickname shows the username.
                    chatUsers.add(ChatUserItem(it.strOrEmpty("username"), it.strOrEmpty("nickname", it.strOrEmpty("username"))))
                }
            }
        }
    }

    /** Opens the main socket; callbacks of a socket that was replaced or closed are ignored. */
    fun connectWs() {
        // The counter is raised first, so every callback of an older socket becomes stale,
        // whatever order the closes arrive in.
        val gen = ++wsGeneration
        // A random id is created once and kept in prefs, so the device reports the same uid across
        // logins and restarts.
        val uid = prefs.getString("device_uid", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_uid", it).apply()
        }
        // Build.MODEL serves as the device name, or "Android" when it is null.
        client.connectMainWs(
            deviceName = Build.MODEL ?: "Android",
            deviceUid = uid,
            onOpen = { onMain { if (gen == wsGeneration) connectWsConnected() } },
            onMessage = { json -> onMain { if (gen == wsGeneration) connectWsMessage(json) } },
            onClosed = { onMain { if (gen == wsGeneration) reconnectWs() } }
        )
    }

    /** Applies one message of the main socket; unknown types are ignored. */
    fun handleWsMessage(json: JSONObject) {
        // Dispatch by "type". A message without one yields "", which matches nothing.
        when (json.optString("type")) {
            "hello" -> {
                myClientId.value = json.strOrEmpty("id")
                // The media socket is opened with the new id, and its watcher count goes straight
                // into the engine.
                client.connectMediaWs(myClientId.value) { voiceEngine.watchersCount = it }
                // A new connection is a new member for the server: back into the voice room.
                myVoiceRoom.value?.let { joinVoiceRoom(it) }
            }
            "presence" -> {
                // The list is cleared before the loop, so a "presence" without peers leaves it
                // empty.
                val peers = json.optJSONArray("peers")
                onlinePeers.clear()
                // The !! runs only inside the loop, which runs 0 times when the array is missing.
                for (i in 0 until (peers?.length() ?: 0)) peers!!.optJSONObject(i)?.let {
                    onlinePeers.add(PeerInfo(it.strOrEmpty("id"), it.strOrEmpty("username"), it.strOrEmpty("rawUsername"),
                        it.strOrEmpty("device"), it.strOrEmpty("pcName")))
                }
            }
            "rooms" -> {
                val list = json.optJSONArray("rooms")
                rooms.clear()
                for (i in 0 until (list?.length() ?: 0)) rooms.add(list!!.optString(i))
                // roomMeta and the check of the shown room are skipped when the message carries no
                // meta.
                json.optJSONObject("meta")?.let { meta ->
                    roomMeta.clear()
                    // Entries that are not objects are skipped. The icon defaults to 💬, and a
                    // missing members array gives an empty list.
                    meta.keys().forEach { k -> meta.optJSONObject(k)?.let { m ->
                        roomMeta[k] = RoomMeta(m.optBoolean("isPrivate"), m.strOrEmpty("owner"), m.strOrEmpty("icon", "💬"), m.optJSONArray("members").strings())
                    } }
                    if (currentRoom.value !in rooms) selectRoom("general")
                }
            }

            // chat
            "chat_history", "chat", "chat_update", "chat_hidden", "chat_favorite", "chat_error", "tag_alert" -> handleChatWs(json.optString("type"), json)

            // voice
            "voice_rooms" -> applyVoiceRooms(json)
            "voice_audio" -> {
                // Each audio frame goes to the engine at volume 1f. The sender's speaking flag
                // then updates the member list.
                voiceEngine.playIncomingFrame(json.optString("data"), 1f)
                markSpeaking(json.strOrEmpty("from"), json.optBoolean("speaking"))
            }
            "voice_silent" -> markSpeaking(json.strOrEmpty("from"), false)
            "voice_video" -> {
                val data = json.optString("data")
                // A video frame is a data URL, "header,payload". comma > 0 requires text before
                // the comma, so a frame without a comma or with nothing before it is dropped.
                val comma = data.indexOf(',')
                val from = json.strOrEmpty("from")
                // Decoding runs on IO, and wsImageDecode gets the sender id for the tile.
                if (comma > 0) viewModelScope.launch(Dispatchers.IO) { wsImageDecode(data, comma, this@BerlogaViewModel, from) }
            }

            // p2p
            "p2p_offer" -> pendingOffer.value = TransferOffer(json.strOrEmpty("id"), json.strOrEmpty("fromId"),
                json.strOrEmpty("fromName"), json.strOrEmpty("fileName"), json.optLong("fileSize"))
            "p2p_accepted" -> uploadP2pFile(json.strOrEmpty("id"))
            "p2p_declined" -> p2pDeclined(json)
            "p2p_ready" -> {
                // Stored as (url, fileName) for the download prompt, and p2pStatus announces it.
                p2pReadyDownloadUrl.value = json.strOrEmpty("url") to json.strOrEmpty("fileName")
                p2pStatus.value = "📥 «${json.strOrEmpty("fileName")}» готов к скачиванию"
            }
            "remote_request" -> incomingRemoteFrom.value = json.strOrEmpty("fromId") to json.strOrEmpty("fromName")
        }
    }

    /** Adds the token as a query parameter, for loads that send no headers (previews, players). */
    fun authedUrl(url: String): String =
        url + (if (url.contains("?")) "&" else "?") + "token=" + URLEncoder.encode(client.authToken, "UTF-8")

    // ── Chat ──────────────────────────────────────────────────────────────────

    private var voiceRecorder: MediaRecorder? = null
    private var voiceNoteFile: File? = null
    private var voiceNoteStartMs = 0L
    private var audioPlayer: MediaPlayer? = null

    /** Shows room and asks the server for its history; a reply to a message elsewhere is dropped. */
    fun selectRoom(room: String) {
        // The reply target belongs to the old room. Selecting the same room again keeps the
        // target.
        if (room != currentRoom.value) replyTarget.value = null
        currentRoom.value = room
        // The join is sent every time, so selecting a room again asks for its history again.
        client.sendWs(JSONObject().put("type", "chat_join").put("room", room))
    }
    /** "#room", or for a direct chat ("dm:a:b") the other one's nickname. */
    fun roomDisplayTitle(room: String): String {
        if (!room.startsWith("dm:")) return "#$room"
        // Example: "dm:a:b" seen by a gives b. A chat with oneself, "dm:a:a", has no other name
        // and falls back to the own username. dmRoomName sorts the two names, so both sides build
        // the same room name.
        val other = room.removePrefix("dm:").split(':').firstOrNull { it != session.value.username } ?: session.value.username
        // Shows the nickname from chatUsers, or the raw username when that user is not listed.
        return "✉️ " + (chatUsers.firstOrNull { it.username == other }?.nickname ?: other)
    }
    /** The direct chat with username: the server opens it on the first join. */
    fun dmRoomName(username: String) = "dm:" + listOf(session.value.username, username).sorted().joinToString(":")
    fun createChatRoom(name: String, isPrivate: Boolean) {
        val n = name.trim()
        if (n.isEmpty()) { showToast("Введите название комнаты"); return }
        client.sendWs(JSONObject().put("type", "room_create").put("room", n).put("isPrivate", isPrivate))
        // The room is selected at once, without waiting for the server to confirm that it was
        // created.
        selectRoom(n)
    }
    /**
     * createRoom always makes a public room.
     */
    fun createRoom(name: String) = createChatRoom(name, false)
    fun leaveChatRoom(room: String) = roomAction("room_leave", room)
    fun deleteChatRoom(room: String) = roomAction("room_delete", room)
    /** Icon of a room and, for a private one, its members (usernames). */
    fun editChatRoom(room: String, icon: String, members: List<String>) =
        client.sendWs(JSONObject().put("type", "room_edit").put("room", room).put("icon", icon.trim()).put("members", JSONArray(members)))
    /**
     * Shared by leave and delete. After either one hits the shown room, the view moves to general.
     */
    private fun roomAction(type: String, room: String) {
        client.sendWs(JSONObject().put("type", type).put("room", room))
        if (room == currentRoom.value) selectRoom("general")
    }
    fun sendChatMessage(text: String, sticker: String? = null) {
        // Blank text is sent only together with a sticker; a sticker alone goes with empty text.
        if (text.isBlank() && sticker == null) return
        // org.json drops a key that is put with a null value, so a message without a sticker has
        // no sticker field.
        sendChat(JSONObject().put("text", text.trim()).put("sticker", sticker))
    }
    /** The input as a summon: everyone else in the room gets the tag alert. */
    fun sendSummon(text: String) = sendChat(JSONObject().put("text", text.trim().ifEmpty { "@all" }).put("summon", true))
    fun sendPoll(question: String, options: List<String>) {
        // Options are trimmed and blank ones dropped before counting: [" a ", "", "b"] becomes
        // ["a", "b"] and passes.
        val opts = options.map { it.trim() }.filter { it.isNotEmpty() }
        if (question.isBlank() || opts.size < 2) { showToast("Нужен вопрос и хотя бы два варианта"); return }
        // A poll travels as a chat message with empty text and a poll object.
        sendChat(JSONObject().put("text", "").put("poll", JSONObject().put("question", question.trim())
            .put("options", JSONArray(opts.map { JSONObject().put("text", it) }))))
    }
    /** One message to the current room, as a reply to replyTarget when one is set; the target is then cleared. */
    private fun sendChat(o: JSONObject) {
        // type and room are set here and overwrite any values the caller put in.
        o.put("type", "chat").put("room", currentRoom.value)
        // The reply carries a copy of the target's id, sender and text, not a live link to it.
        replyTarget.value?.let { o.put("replyTo", JSONObject().put("id", it.id).put("from", it.from).put("text", it.text)) }
        // Cleared on every send, so a reply target applies to one message only.
        replyTarget.value = null
        client.sendWs(o)
    }
    /** Opens the room of the tag alert in the chat of the current UI style. */
    fun acceptTagAlert() {
        val alert = activeTagAlert.value ?: return
        // Cleared before the room switch, so the banner goes away in both UI styles.
        activeTagAlert.value = null
        selectRoom(alert.room)
        // The Terminal style switches its tab. Other styles ask the screen to open the chat module
        // through pendingOpenModule.
        if (BuildConfig.UI_STYLE == "terminal") activeTab.value = 0 else pendingOpenModule.value = MODULE_CHAT
    }
    /** Reactions and votes are toggled by the server, which sends the message back to everyone. */
    fun toggleReaction(msgId: String, emoji: String) = client.sendWs(msgAction("chat_react", msgId).put("emoji", emoji))
    /**
     * Overload for callers that hold the message instead of its id.
     */
    fun toggleReaction(msg: ChatMessage, emoji: String) = toggleReaction(msg.id, emoji)
    fun votePoll(msgId: String, optionIndex: Int) = client.sendWs(msgAction("chat_vote", msgId).put("option", optionIndex))
    /** Hidden for this user only. */
    fun hideMessage(msgId: String) = client.sendWs(msgAction("chat_hide", msgId))
    fun toggleFavoriteMessage(msg: ChatMessage) = client.sendWs(msgAction("chat_favorite", msg.id))
    private fun msgAction(type: String, id: String) = JSONObject().put("type", type).put("id", id)
    /**
     * Delegates to a ChatFileDownloadAction built for this message.
     */
    fun saveChatFile(msg: ChatMessage, url: String) = ChatFileDownloadAction(this, msg)(url)
    fun loadStickers() {
        viewModelScope.launch(Dispatchers.IO) {
            // Empty sticker urls are dropped, and the list is replaced whole on Main.
            val list = client.fetchStickers().strings().filter { it.isNotEmpty() }
            withContext(Dispatchers.Main) { stickers.clear(); stickers.addAll(list) }
        }
    }
    fun generateSticker(prompt: String) {
        showToast("🎨 Рисую стикер...")
        viewModelScope.launch(Dispatchers.IO) {
            // Any failure becomes the offline() object, so generateStickerResult handles a single
            // shape.
            val r = runCatching { client.postJsonLong("/api/stickers/generate", JSONObject().put("prompt", prompt.trim())) }.getOrElse { offline() }
            withContext(Dispatchers.Main) { generateStickerResult(this@BerlogaViewModel, r) }
        }
    }
    /** Only its author or an admin may delete a sticker. */
    fun deleteSticker(url: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The sticker url goes as an encoded query parameter. On success the list is fetched
            // again.
            val done = client.deletePath("/api/stickers/delete?url=" + enc(url))
            withContext(Dispatchers.Main) { if (done) { stickerDeleted(); loadStickers() } else showToast("Не удалось удалить стикер") }
        }
    }
    /** Host's chat file picker result (and the gallery's). */
    fun uploadChatUri(uri: Uri) {
        // The name and size query runs on the calling thread, before the upload starts on IO.
        val (name, size) = uriNameAndSize(uri)
        viewModelScope.launch(Dispatchers.IO) { runChatUpload(name, uri, size) }
    }
    /** A photo or video the camera wrote into file; the file is deleted once read. */
    fun uploadChatCapture(file: File) {
        viewModelScope.launch(Dispatchers.IO) {
            // A failed read gives null. The file is deleted right after, whatever the outcome.
            val bytes = runCatching { file.readBytes() }.getOrNull()
            file.delete()
            // Null and zero bytes both count as nothing captured.
            if (bytes == null || bytes.isEmpty()) withContext(Dispatchers.Main) { showToast("❌ Камера ничего не сняла") }
            else uploadChatFile(file.name, bytes)
        }
    }
    /** Records from the microphone into voice_note.m4a in the cache (one recording at a time). */
    fun startVoiceNoteRecord() {
        // A second start while recording does nothing.
        if (voiceRecorder != null) return
        // Every note uses the same cache path, so each recording overwrites the previous file.
        val f = File(applicationCtx.cacheDir, "voice_note.m4a")
        val rec = MediaRecorder(applicationCtx)
        // The calls follow the order MediaRecorder requires: source, format, encoder, output file,
        // then prepare and start.
        try {
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setOutputFile(f.path)
            rec.prepare()
            rec.start()
        } catch (e: Exception) {
            rec.release()
            showToast("❌ Микрофон недоступен")
            return
        }
        voiceRecorder = rec
        voiceNoteFile = f
        voiceNoteStartMs = SystemClock.elapsedRealtime()
        isRecordingVoiceNote.value = true
    }
    /** Ends the recording; with send the note goes to the current room, otherwise it is dropped. */
    fun stopAndSendVoiceNote(send: Boolean) {
        // With nothing recording, these two returns make a stray stop harmless.
        val rec = voiceRecorder ?: return
        val f = voiceNoteFile ?: return
        // The fields are cleared before stop, so a second call during the stop returns at once.
        voiceRecorder = null
        voiceNoteFile = null
        isRecordingVoiceNote.value = false
        // MediaRecorder.stop throws when no valid audio was recorded, for example when the button
        // is released right away. stopped is then false and the file is deleted.
        val stopped = runCatching { rec.stop() }.isSuccess
        rec.release()
        // Seconds with a fraction: 4 500 ms since the start gives 4.5.
        val durSec = (SystemClock.elapsedRealtime() - voiceNoteStartMs) / 1000.0
        // With send, the upload runs in StopAndSendVoiceNoteCoroutine on IO. Without send, or
        // after a failed stop, the file is removed.
        if (send && stopped) viewModelScope.launch(Dispatchers.IO) { StopAndSendVoiceNoteCoroutine(f, this@BerlogaViewModel, durSec).run() }
        else f.delete()
    }
    /** Plays a voice note from the server, or stops it when it is the one playing. */
    fun toggleAudioUrl(url: String) {
        // A second tap on the url that is playing stops it.
        if (playingAudioUrl.value == url) { stopAudio(); return }
        // Any other player is stopped first, so one note plays at a time.
        stopAudio()
        val player = MediaPlayer()
        audioPlayer = player
        playingAudioUrl.value = url
        try {
            // Server paths get BASE_URL in front, and authedUrl then appends the token.
            player.setDataSource(authedUrl(if (url.startsWith("/")) BerlogaClient.BASE_URL + url else url))
            // prepareAsync below returns at once; playback starts here once preparing has
            // finished.
            player.setOnPreparedListener { it.start() }
            // The identity check keeps a late callback from a replaced player from stopping the
            // new one.
            player.setOnCompletionListener { if (audioPlayer === it) stopAudio() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener { p, _, _ -> if (audioPlayer === p) { stopAudio(); showToast("❌ Не удалось воспроизвести") }; true }
            player.prepareAsync()
        } catch (e: Exception) {
            // setDataSource can throw on a bad url. The player is then released through stopAudio.
            stopAudio()
            showToast("❌ Не удалось воспроизвести")
        }
    }
    fun togglePlay(url: String) = toggleAudioUrl(url)
    fun stopAudio() {
        // stop() throws in some player states, such as before preparing has finished, so it is
        // wrapped; release runs regardless.
        audioPlayer?.let { runCatching { it.stop() }; it.release() }
        audioPlayer = null
        playingAudioUrl.value = null
    }
    fun transcribeVoiceNote(msg: ChatMessage) {
        // Only voice notes have a url; other messages are ignored.
        val url = msg.voiceUrl ?: return
        // An id already in flight is skipped, so repeated taps send one request.
        if (transcribingIds[msg.id] == true) return
        transcribingIds[msg.id] = true
        viewModelScope.launch(Dispatchers.IO) {
            // The room and id go with the url, and any failure becomes offline().
            val r = runCatching { client.transcribeVoice(url, msg.room, msg.id) }.getOrElse { offline() }
            withContext(Dispatchers.Main) { transcribeVoiceNoteResult(msg, r) }
        }
    }
    fun requestVoiceTranscription(msg: ChatMessage) = transcribeVoiceNote(msg)

    /** Messages of the server's chat types (chat, chat_update, chat_history, tag_alert). */
    private fun handleChatWs(type: String, json: JSONObject) {
        when (type) {
            "chat_history" -> roomMessages[json.strOrEmpty("room")] = json.optJSONArray("messages").objects().map { chatMessageOf(it) }
            "chat" -> {
                val m = chatMessageOf(json)
                // An earlier copy with the same id is removed before the append, so a resent
                // message appears once, at the end: [m1, m2] plus m1 gives [m2, m1].
                roomMessages[m.room] = roomMessages[m.room].orEmpty().filter { it.id != m.id } + m
                // A summon of others is announced by its tag alert instead.
                if (m.fromUsername != session.value.username && !m.summon) {
                    if (sfxMessages.value) playSound("message")
                    // A message with only a file shows its file name, or 📎 when there is no name
                    // either.
                    notifyIfEnabled(roomDisplayTitle(m.room), "${m.from}: " + m.text.ifBlank { m.fileName ?: "📎" })
                }
            }
            "chat_update" -> {
                val m = chatMessageOf(json)
                // Updates for a room not loaded yet are dropped. Otherwise the message with the
                // same id is replaced at its position.
                roomMessages[m.room]?.let { l -> roomMessages[m.room] = l.map { if (it.id == m.id) m else it } }
            }
            "chat_hidden" -> {
                val room = json.strOrEmpty("room")
                // Removes the hidden id from the loaded list of its room.
                roomMessages[room]?.let { l -> roomMessages[room] = l.filter { it.id != json.strOrEmpty("id") } }
            }
            "chat_favorite" -> showToast(if (json.optBoolean("favorite")) "⭐ Добавлено в избранное" else "Убрано из избранного")
            "chat_error" -> showToast(json.strOrEmpty("error", "Ошибка чата"))
            "tag_alert" -> {
                val m = chatMessageOf(json)
                // A newer alert replaces one that has not been answered.
                activeTagAlert.value = m
                // A summon and a plain tag use different sounds, both behind sfxTags.
                if (sfxTags.value) playSound(if (m.summon) "summon" else "tag")
                notifyIfEnabled("📡 Вызов от ${m.from}", m.text)
                // The Terminal screen has no banner: its status line tells of the alert.
                if (BuildConfig.UI_STYLE == "terminal") showToast("📡 ${m.from} (${roomDisplayTitle(m.room)}): ${m.text}")
            }
        }
    }

    private fun chatMessageOf(o: JSONObject): ChatMessage {
        // reactions and poll are optional. A missing reactions object gives an empty map, and a
        // missing poll gives null.
        val r = o.optJSONObject("reactions")
        val p = o.optJSONObject("poll")
        // Empty strings become null, so absent optional fields read as null rather than "".
        fun opt(key: String) = o.strOrEmpty(key).ifEmpty { null }
        return ChatMessage(
            id = o.strOrEmpty("id"), room = o.strOrEmpty("room"), from = o.strOrEmpty("from"),
            fromUsername = o.strOrEmpty("fromUsername"), text = o.strOrEmpty("text"), ts = o.optLong("ts"),
            sticker = opt("sticker"), voiceUrl = opt("voiceUrl"), voiceDuration = o.optDouble("voiceDuration", 0.0),
            transcript = opt("transcript"), fileUrl = opt("fileUrl"), fileName = opt("fileName"), summon = o.optBoolean("summon"),
            replyTo = o.optJSONObject("replyTo")?.let { ReplyRef(it.strOrEmpty("id"), it.strOrEmpty("from"), it.strOrEmpty("text")) },
            reactions = r?.keys()?.asSequence()?.associateWith { r.optJSONArray(it).strings() }.orEmpty(),
            poll = p?.let { ChatPoll(it.strOrEmpty("question"), it.optJSONArray("options").objects().map { op -> ChatPollOption(op.strOrEmpty("text"), op.optJSONArray("votes").strings()) }) },
            rankName = o.strOrEmpty("rankName"), rankIcon = o.strOrEmpty("rankIcon"),
            factionName = o.strOrEmpty("factionName"), factionIcon = o.strOrEmpty("factionIcon")
        )
    }
    /**
     * A null array counts as empty, so callers need no null checks; the !! runs only on a non-null
     * array.
     */
    private fun JSONArray?.strings() = (0 until (this?.length() ?: 0)).map { this!!.optString(it) }
    private fun JSONArray?.objects() = (0 until (this?.length() ?: 0)).mapNotNull { this!!.optJSONObject(it) }

    // ── Voice ─────────────────────────────────────────────────────────────────

    /** The VAD result of the last frame sent, to show the own member speaking. */
    @Volatile private var lastSpeaking = false

    /**
     * Switching rooms during a call reuses the running engine. Settings are pushed only on the
     * first join.
     */
    fun joinVoiceRoom(roomId: String) {
        if (myVoiceRoom.value == null) {
            pushVoiceSettings()
            voiceEngine.startVoice()
        }
        myVoiceRoom.value = roomId
        // The own speaking flag starts over, so the next VAD change is reported.
        lastSpeaking = false
        // The join itself tells the server the current mute, deaf and 2G states.
        client.sendWs(JSONObject().put("type", "voice_join").put("room", roomId).put("muted", voiceMuted.value)
            .put("deaf", voiceDeaf.value).put("voice2g", lowBandwidth2G.value))
        // A stream that was running before the switch is announced again in the new room.
        if (isStreamingCam.value || isStreamingScreen.value) sendVoiceUpdate("streaming", true)
    }

    /** Ends the call: the engine stops its capture, playback, camera and screen. */
    fun leaveVoiceRoom() {
        // When not in a call, there is nothing to stop or send.
        if (myVoiceRoom.value == null) return
        voiceEngine.stopVoice()
        isStreamingScreen.value = false
        isStreamingCam.value = false
        // All tiles go, the local preview included.
        streamTiles.clear()
        fullscreenStreamId.value = null
        myVoiceRoom.value = null
        client.sendWs(JSONObject().put("type", "voice_leave"))
    }
    fun leaveVoiceChannel() = leaveVoiceRoom()

    /**
     * The flag changes even outside a call. sendVoiceUpdate reports it only while in a room, and
     * the next join carries it.
     */
    fun toggleVoiceMute() {
        voiceMuted.value = !voiceMuted.value
        voiceEngine.muted = voiceMuted.value
        sendVoiceUpdate("muted", voiceMuted.value)
    }

    fun toggleVoiceDeaf() {
        voiceDeaf.value = !voiceDeaf.value
        voiceEngine.deaf = voiceDeaf.value
        sendVoiceUpdate("deaf", voiceDeaf.value)
    }

    /**
     * Pressing with sfxRadio on plays the radio sound; releasing makes no sound.
     */
    fun setPttPressed(pressed: Boolean) {
        voiceEngine.pttPressed = pressed
        if (pressed && sfxRadio.value) playSound("radio")
    }

    /** auto → speaker → earpiece → bluetooth → auto; applied at once during a call. */
    fun cycleAudioRoute() {
        // An unknown stored value restarts the cycle at "auto".
        audioRouteMode.value = when (audioRouteMode.value) { "auto" -> "speaker"; "speaker" -> "earpiece"; "earpiece" -> "bluetooth"; else -> "auto" }
        prefs.edit().putString("voice_route", audioRouteMode.value).apply()
        voiceEngine.audioRouteMode = audioRouteMode.value
        // Outside a call the mode is only stored for the next start.
        if (myVoiceRoom.value != null) voiceEngine.applyAudioRouting()
    }

    fun setVoiceSettings(mode: String, vadPct: Int, mic: Float, master: Float) {
        voiceMode.value = mode
        vadThresholdPct.value = vadPct
        micGain.value = mic
        masterGain.value = master
        // Persisted before the push. pushVoiceSettings sends every setting to the engine, not only
        // these four.
        prefs.edit().putString("voice_mode", mode).putInt("voice_vad_pct", vadPct).putFloat("voice_mic_gain", mic)
            .putFloat("voice_master_gain", master).apply()
        pushVoiceSettings()
    }

    fun toggleNoiseSuppress() {
        noiseSuppress.value = !noiseSuppress.value
        prefs.edit().putBoolean("voice_ns", noiseSuppress.value).apply()
        voiceEngine.setNoiseSuppressEnabled(noiseSuppress.value)
    }

    fun toggleEchoCancel() {
        echoCancel.value = !echoCancel.value
        prefs.edit().putBoolean("voice_aec", echoCancel.value).apply()
        voiceEngine.setEchoCancelEnabled(echoCancel.value)
    }

    /** The manual 2G switch: while it is on (pref voice_2g), the ping no longer decides. */
    fun setLowBandwidth2G(on: Boolean) {
        // The manual choice is stored even while automatic mode is on, so turning auto off later
        // restores it.
        prefs.edit().putBoolean("voice_2g", on).apply()
        applyLowBandwidth2G(on)
    }

    /** Turning the automatic mode off returns to the manual choice. */
    fun setAutoLowBandwidth2G(on: Boolean) {
        autoLowBandwidth2G.value = on
        prefs.edit().putBoolean("voice_auto_2g", on).apply()
        // Turning auto on changes nothing here; the current 2G state stays as it is.
        if (!on) applyLowBandwidth2G(prefs.getBoolean("voice_2g", false))
    }

    /** Front camera; its frames go out while someone watches. */
    fun toggleCameraStream() {
        if (isStreamingCam.value) {
            // If the screen is still being shared, the stream stays announced. stopVoiceStreaming
            // runs only when neither source is left.
            voiceEngine.stopCamera()
            isStreamingCam.value = false
            if (!isStreamingScreen.value) stopVoiceStreaming()
        } else if (voiceEngine.startCamera(true)) {
            isStreamingCam.value = true
            sendVoiceUpdate("streaming", true)
        } else {
            showVoiceToast("Камера недоступна")
        }
    }

    /** Host's MediaProjection consent result. */
    fun startScreenStream(resultCode: Int, data: Intent) {
        // The consent result goes straight to the engine, and the stream is announced to the room.
        voiceEngine.startScreenShare(resultCode, data)
        isStreamingScreen.value = true
        sendVoiceUpdate("streaming", true)
    }

    fun stopScreenStream() {
        voiceEngine.stopScreenShare()
        stopVoiceStreaming()
    }

    fun stopAllLocalStreams() {
        // Both sources stop in the engine; stopVoiceStreaming does the remaining state work.
        voiceEngine.stopScreenShare()
        voiceEngine.stopCamera()
        isStreamingCam.value = false
        stopVoiceStreaming()
    }

    private fun sendVoiceFrame(data: String, speaking: Boolean) {
        // Every frame is sent. UI work follows only when the VAD result flips.
        client.sendWs(JSONObject().put("type", "voice_audio").put("data", data).put("speaking", speaking))
        // Posting only on a change costs one Main task per flip instead of one per frame: starting
        // from false, the results true, true, false post twice.
        if (speaking != lastSpeaking) {
            lastSpeaking = speaking
            onMain { markSpeaking(myClientId.value, speaking) }
        }
    }

    private fun sendVoiceSilence() {
        client.sendWs(JSONObject().put("type", "voice_silent"))
        // Silence ends the own speaking mark even when there is no flip.
        lastSpeaking = false
        onMain { markSpeaking(myClientId.value, false) }
    }

    private fun sendVideoFrame(dataUrl: String) {
        client.sendWs(JSONObject().put("type", "voice_video").put("data", dataUrl))
    }

    private fun sendVoiceUpdate(key: String, value: Boolean) {
        // Outside a room no update is sent; joinVoiceRoom carries the state instead.
        if (myVoiceRoom.value != null) client.sendWs(JSONObject().put("type", "voice_update").put(key, value))
    }

    private fun applyLowBandwidth2G(on: Boolean) {
        // An unchanged value returns early, so no duplicate voice_update goes out.
        if (lowBandwidth2G.value == on) return
        lowBandwidth2G.value = on
        voiceEngine.lowBandwidthMode = on
        sendVoiceUpdate("voice2g", on)
    }

    private fun loadVoiceSettings() {
        // Each key falls back to the field's current value, which on the first run is the built-in
        // default.
        voiceMode.value = prefs.getString("voice_mode", null) ?: voiceMode.value
        vadThresholdPct.value = prefs.getInt("voice_vad_pct", vadThresholdPct.value)
        micGain.value = prefs.getFloat("voice_mic_gain", micGain.value)
        masterGain.value = prefs.getFloat("voice_master_gain", masterGain.value)
        audioRouteMode.value = prefs.getString("voice_route", null) ?: audioRouteMode.value
        noiseSuppress.value = prefs.getBoolean("voice_ns", noiseSuppress.value)
        echoCancel.value = prefs.getBoolean("voice_aec", echoCancel.value)
        autoLowBandwidth2G.value = prefs.getBoolean("voice_auto_2g", autoLowBandwidth2G.value)
        // Set directly rather than through applyLowBandwidth2G, so no voice_update is sent at
        // startup; the engine gets the value from pushVoiceSettings below.
        lowBandwidth2G.value = prefs.getBoolean("voice_2g", false)
        pushVoiceSettings()
    }

    /** The settings into the engine; the VAD percent counts double (the default 30 % is the engine's 60). */
    private fun pushVoiceSettings() {
        voiceEngine.voiceMode = voiceMode.value
        // 30 % becomes 60, and 50 % becomes 100.
        voiceEngine.vadThreshold = vadThresholdPct.value * 2
        voiceEngine.micGain = micGain.value
        voiceEngine.masterGain = masterGain.value
        voiceEngine.audioRouteMode = audioRouteMode.value
        voiceEngine.setNoiseSuppressEnabled(noiseSuppress.value)
        voiceEngine.setEchoCancelEnabled(echoCancel.value)
        voiceEngine.lowBandwidthMode = lowBandwidth2G.value
        voiceEngine.muted = voiceMuted.value
        voiceEngine.deaf = voiceDeaf.value
    }

    private fun applyVoiceRooms(json: JSONObject) {
        // The list is rebuilt whole from each "voice_rooms" message.
        val list = json.optJSONArray("rooms")
        voiceRooms.clear()
        for (i in 0 until (list?.length() ?: 0)) list!!.optJSONObject(i)?.let { r ->
            val members = r.optJSONArray("members").objects().map {
                VoiceMember(it.strOrEmpty("id"), it.strOrEmpty("username"), it.strOrEmpty("nickname"), it.optBoolean("muted"),
                    it.optBoolean("deaf"), it.optBoolean("speaking"), it.optBoolean("streaming"), it.strOrEmpty("device"))
            }
            // A room without a name shows its id.
            voiceRooms.add(VoiceRoom(r.strOrEmpty("id"), members, r.strOrEmpty("name", r.strOrEmpty("id"))))
        }
        // The tile of a member who stopped streaming or left the room goes too.
        val streaming = voiceRooms.firstOrNull { it.id == myVoiceRoom.value }?.members.orEmpty().filter { it.streaming }.map { it.id }
        // Without a current room the streaming list is empty, so every remote tile goes and only
        // "local" stays.
        streamTiles.keys.filter { it != "local" && it !in streaming }.forEach { streamTiles.remove(it) }
    }

    private fun markSpeaking(memberId: String, speaking: Boolean) {
        // The room is found through a member whose flag differs, so repeating the same state
        // changes nothing: marking member x as speaking twice updates the list once.
        val i = voiceRooms.indexOfFirst { r -> r.members.any { it.id == memberId && it.speaking != speaking } }
        // The room is copied with one member changed, and the list slot is reassigned so the state
        // list sees the change.
        if (i >= 0) voiceRooms[i] = voiceRooms[i].let { r ->
            r.copy(members = r.members.map { if (it.id == memberId) it.copy(speaking = speaking) else it })
        }
    }

    // ── P2P and transfers ─────────────────────────────────────────────────────

    /** Own offers waiting for the receiver's answer, by transfer id: (file, name, size). */
    private val p2pOutgoing = HashMap<String, Triple<Uri, String, Long>>()

    /**
     * Host's P2P file picker result for the peer chosen in the list: an offer goes to the peer, and
     * the file is uploaded only once the peer accepts it (p2p_accepted).
     */
    fun sendP2pFile(peerId: String, uri: Uri) {
        // Name and size are taken when the file is picked. size can be -1 when the provider gives
        // none.
        val (name, size) = uriNameAndSize(uri)
        // The transfer id is created here, and the server's answers refer back to it.
        val id = UUID.randomUUID().toString()
        // Kept until the receiver accepts (uploadP2pFile) or declines (p2pDeclined).
        p2pOutgoing[id] = Triple(uri, name, size)
        client.sendWs(JSONObject().put("type", "p2p_offer").put("id", id).put("to", peerId).put("fileName", name).put("fileSize", size))
        // Shows the peer's username, or its id when the peer is no longer listed.
        val peer = onlinePeers.firstOrNull { it.id == peerId }?.username ?: peerId
        p2pStatus.value = "📨 «$name» → $peer: ждём ответа…"
    }

    fun respondP2pOffer(accept: Boolean) {
        // With no offer pending, there is nothing to answer.
        val o = pendingOffer.value ?: return
        // Cleared first, so the prompt closes before the answer goes out.
        pendingOffer.value = null
        client.sendWs(JSONObject().put("type", "p2p_answer").put("id", o.id).put("accept", accept))
        p2pStatus.value = if (accept) "⏳ Ждём «${o.fileName}» от ${o.fromName}…" else "🚫 «${o.fileName}» от ${o.fromName} отклонён"
    }

    fun respondRemoteRequest(accept: Boolean) {
        // With no request pending, there is nothing to answer.
        val (fromId, _) = incomingRemoteFrom.value ?: return
        incomingRemoteFrom.value = null
        client.sendWs(JSONObject().put("type", "remote_answer").put("to", fromId).put("accept", accept))
    }

    /** The receiver accepted offer id: the file goes up, and the server tells the receiver once it is stored. */
    private fun uploadP2pFile(id: String) {
        // An id not found here is ignored. Because remove takes the entry out, a second accept for
        // the same id does not upload twice.
        val (uri, name, size) = p2pOutgoing.remove(id) ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Progress comes through wsProgressCallback, built for this name and size.
                val r = client.uploadTransferUri(id, uri, size, wsProgressCallback(this@BerlogaViewModel, name, size))
                withContext(Dispatchers.Main) { wsTransferDone(this@BerlogaViewModel, r) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { wsTransferError(this@BerlogaViewModel, e) }
            }
        }
    }

    private fun p2pDeclined(json: JSONObject) {
        // The locally stored name is preferred; the server's fileName is the fallback.
        val name = p2pOutgoing.remove(json.strOrEmpty("id"))?.second ?: json.strOrEmpty("fileName")
        // The "offline" flag tells an unreachable receiver apart from a refusal.
        p2pStatus.value = if (json.optBoolean("offline")) "❌ Получатель вне сети: «$name» не отправлен"
            else "❌ Сталкер ${json.strOrEmpty("by")} отказался от «$name»"
        showToast(p2pStatus.value)
    }

    fun openDownload(url: String, fileName: String) = downloadFile(url, fileName)
    fun downloadP2pFile(url: String, fileName: String) = downloadFile(url, fileName)

    // ── Storage and downloads ─────────────────────────────────────────────────

    /** Set by cancelActiveTransfer: a download that then ends without its file was cancelled. */
    @Volatile private var transferCancelRequested = false

    /** Path of name in the folder shown: the name itself at the root, "folder/name" below it. */
    private fun storageRel(name: String) = if (storagePath.value.isEmpty()) name else "${storagePath.value}/$name"

    fun loadStorage(relPath: String) {
        storageBusy.value = true
        viewModelScope.launch(Dispatchers.IO) {
            val items = runCatching {
                val r = client.fetchStorage(relPath)
                // A reply without items becomes an IOException carrying the server's error, or
                // "нет списка" when there is none.
                val arr = r.optJSONArray("items") ?: throw IOException(r.strOrEmpty("error", "нет списка"))
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
                    StorageItem(it.strOrEmpty("name"), it.optBoolean("isDir"), it.optLong("size"), it.optLong("mtime"))
                }
            }
            withContext(Dispatchers.Main) {
                storageBusy.value = false
                // storagePath moves only on success. On failure the old folder and list stay.
                items.onSuccess { storagePath.value = relPath; storageItems.clear(); storageItems.addAll(it) }
                    .onFailure { showToast("❌ Архив недоступен: ${it.message}") }
            }
        }
    }

    fun createStorageFolder(name: String) {
        val n = name.trim()
        // A blank name returns without a message.
        if (n.isEmpty()) return
        // The folder is created where the user was at the tap. The reload uses storagePath as it
        // is when the reply arrives.
        val path = storagePath.value
        viewModelScope.launch(Dispatchers.IO) {
            val ok = runCatching { client.createFolder(path, n) }.getOrDefault(false)
            withContext(Dispatchers.Main) {
                if (ok) { showToast("📁 Папка «$n» создана"); loadStorage(storagePath.value) }
                else showToast("❌ Не удалось создать папку «$n»")
            }
        }
    }

    /** target is a name in the folder shown. */
    fun deleteStorageItem(target: String) {
        // The full path is built from the folder shown at the moment of the call.
        val rel = storageRel(target)
        viewModelScope.launch(Dispatchers.IO) {
            val ok = runCatching { client.deleteStorageItem(rel) }.getOrDefault(false)
            withContext(Dispatchers.Main) {
                if (ok) { showToast("🗑 Удалено: $target"); loadStorage(storagePath.value) }
                else showToast("❌ Не удалось удалить «$target»")
            }
        }
    }

    fun createShareLink(relPath: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // A failed post becomes a JSON error, so shareLinkCreated handles a single shape.
            val r = runCatching { client.postJson("/api/storage/share", JSONObject().put("path", relPath)) }
                .getOrElse { JSONObject().put("error", "❌ Нет связи: ${it.message}") }
            withContext(Dispatchers.Main) { shareLinkCreated(r) }
        }
    }

    /**
     * Host's storage file picker result, uploaded into the folder shown: streamed with progress,
     * or, when the provider tells no size, read whole and sent with its exact length.
     */
    fun uploadStorageUri(uri: Uri) {
        val (name, size) = uriNameAndSize(uri)
        // The folder goes as an encoded query parameter; at the root it is empty.
        val endpoint = "/api/storage/upload?path=" + URLEncoder.encode(storagePath.value, "UTF-8")
        storageBusy.value = true
        onStorageUriUploadStarted(name)
        viewModelScope.launch(Dispatchers.IO) {
            // size < 0 means the provider gave no size, so the whole file is read into memory
            // first.
            if (size < 0) {
                try {
                    // A null stream from the resolver becomes an IOException.
                    val bytes = applicationCtx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: throw IOException("файл не открывается")
                    val res = client.uploadFile(endpoint, name, bytes)
                    withContext(Dispatchers.Main) { onStorageUploadDone(res, name) }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { onStorageUploadFailed(e) }
                }
            } else {
                try {
                    val res = client.uploadUri(endpoint, name, uri, size, UploadStorageUriProgress(this@BerlogaViewModel, name))
                    withContext(Dispatchers.Main) { onStorageUriUploadDone(res, name) }
                } catch (e: Exception) {
                    // Only the streamed path reports progress, so only it resets transferProgress
                    // on failure.
                    withContext(Dispatchers.Main) { transferProgress.value = TransferProgress(); onStorageUriUploadFailed(e) }
                }
            }
        }
    }

    /**
     * Saves url (absolute, or a server path) as fileName in downloadsDir(). The bytes go to a
     * hidden part file that is renamed to the first free name ("a (1).txt" when "a.txt" exists)
     * only when complete, and deleted otherwise.
     */
    fun downloadFile(url: String, fileName: String, expectedSize: Long = -1L) {
        val full = if (url.startsWith("/")) BerlogaClient.BASE_URL + url else url
        // Path separators, reserved characters and control characters become "_": "a/b:c.txt"
        // gives "a_b_c.txt". A name that is empty after trimming becomes "file.bin".
        val safeName = fileName.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_").trim().ifEmpty { "file.bin" }
        // Reset for each download, so an earlier cancel does not mark this one.
        transferCancelRequested = false
        viewModelScope.launch(Dispatchers.IO) {
            val dir = downloadsDir()
            // The part file sits in the target folder, so the final rename stays within one
            // directory; the leading dot hides it.
            val part = File(dir, ".$safeName.part")
            // Shared with the progress callback, and set here again from the part file's length
            // before the rename.
            val finalBytes = Ref.LongRef()
            try {
                val ok = client.downloadToFile(full, part, expectedSize, DownloadProgressCallback(finalBytes, this@BerlogaViewModel, safeName, full))
                // A false result without an exception: the cancel flag tells a user cancel apart
                // from a failure.
                if (!ok) {
                    part.delete()
                    withContext(Dispatchers.Main) {
                        if (transferCancelRequested) downloadFileCancelled(this@BerlogaViewModel) else downloadFileError(this@BerlogaViewModel, safeName)
                    }
                    return@launch
                }
                // "a.txt" gives base "a" and suffix ".txt"; "a.tar.gz" gives "a.tar (1).gz"; a
                // name without a dot is its own base, so "notes" becomes "notes (1)".
                val base = safeName.substringBeforeLast('.')
                // Counts 0, 1, 2… and takes the first name that does not exist yet.
                val dest = generateSequence(0) { it + 1 }
                    .map { File(dir, if (it == 0) safeName else "$base ($it)${safeName.substring(base.length)}") }.first { !it.exists() }
                finalBytes.element = part.length()
                val saved = part.renameTo(dest)
                // A failed rename leaves no part file behind, and saved = false reports it.
                if (!saved) part.delete()
                withContext(Dispatchers.Main) { downloadFileResult(this@BerlogaViewModel, saved, finalBytes, dest.name, full) }
            } catch (e: Exception) {
                // An exception also removes the part file.
                part.delete()
                withContext(Dispatchers.Main) { downloadFileException(this@BerlogaViewModel, e) }
            }
        }
    }

    /**
     * «Загрузки»: the device's shared Downloads folder, or the app's own one where the shared
     * folder cannot be written (Android 10 without legacy storage).
     */
    internal fun downloadsDir(): File {
        // The shared folder is used only when it exists or can be created, and can be written.
        val pub = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if ((pub.isDirectory || pub.mkdirs()) && pub.canWrite()) return pub
        // The first fallback is the app's external Downloads folder. When that is null, the
        // internal filesDir/Download is created and used.
        return applicationCtx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(applicationCtx.filesDir, Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
    }

    /** Called from transfer threads. */
    fun updateTransferProgress(label: String, loaded: Long, total: Long, bytesPerSec: Double) {
        // Example: 512 KiB loaded of 2 MiB gives 25 %, 0.5 MB of 2.0 MB. With a total of 0 or
        // less, the percent and the total are 0.
        val mb = 1024.0 * 1024.0
        // coerceIn caps a loaded count above total at 100 %.
        val p = TransferProgress(true, label, if (total > 0) (loaded * 100 / total).toInt().coerceIn(0, 100) else 0,
            loaded / mb, if (total > 0) total / mb else 0.0, bytesPerSec / mb)
        // The value is built on the caller's thread and written on Main.
        onMain { transferProgress.value = p }
    }

    fun cancelActiveTransfer() {
        // The flag is set before cancelling, so the end of the download sees it and reports a
        // cancel.
        transferCancelRequested = true
        client.cancelActiveTransfer()
    }

    // ── AI ────────────────────────────────────────────────────────────────────

    /** The assistant's state line of the AI tab; empty until loadAiStatus answers. */
    val aiStatus = mutableStateOf("")
    /** The conversation as the model sees it (user, assistant and tool turns), without the system prompt. */
    private var aiHistory = JSONArray()

    fun loadAiStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            // A reply without _httpCode counts as no server. Otherwise "online" decides between
            // the model name and the error text.
            val r = client.getJson("/api/ai/status")
            withContext(Dispatchers.Main) {
                aiStatus.value = when {
                    !r.has("_httpCode") -> "Призрак вне зоны: сервер недоступен"
                    r.optBoolean("online") -> "Призрак на связи · ${r.strOrEmpty("model")}"
                    else -> "Призрак молчит: ${r.strOrEmpty("error", "модель недоступна")}"
                }
            }
        }
    }

    /**
     * Sends a question to the assistant: from the AI tab's field or the host's voice input.
     * "/поиск текст" asks the server's web search and "/мем текст" its image generator directly;
     * anything else goes to the model.
     */
    fun sendAiPrompt(text: String) {
        val q = text.trim()
        // Empty input, or a prompt still in progress, is ignored.
        if (q.isEmpty() || aiBusy.value) return
        aiMessages.add(AiMessage(UUID.randomUUID().toString(), true, q))
        aiBusy.value = true
        // "/поиск погода" gives the command "/поиск" and the argument "погода"; a bare "/поиск"
        // gives an empty argument. Commands do not enter aiHistory.
        val arg = q.substringAfter(' ', "").trim()
        when (q.substringBefore(' ')) {
            "/поиск" -> postThen("/api/ai/web_search", JSONObject().put("query", arg)) { aiWebSearchDone(it) }
            "/мем" -> postThen("/api/ai/meme", JSONObject().put("prompt", arg)) { generateAiMemeResult(this, it) }
            else -> {
                // The assistant's message is added empty and marked as streaming; runAiChat fills
                // it by id.
                val replyId = UUID.randomUUID().toString()
                aiMessages.add(AiMessage(replyId, false, "", isStreaming = true))
                // The question enters the model's history before the request is made.
                aiHistory.put(JSONObject().put("role", "user").put("content", q))
                viewModelScope.launch(Dispatchers.IO) { runAiChat(replyId) }
            }
        }
    }

    /**
     * Streams the model's reply into the message replyId. When a turn ends with tool calls, each
     * runs here (off Main) and the results go back to the model for the next turn, up to 8 turns.
     */
    private fun runAiChat(replyId: String) {
        // One buffer spans all turns, so turns that use tools add to the same visible reply.
        val sb = StringBuilder()
        for (turn in 1..8) {
            // The system prompt is rebuilt on every turn and kept out of aiHistory.
            val messages = JSONArray().put(JSONObject().put("role", "system").put("content", AndroidAiTools.buildSystemPrompt(applicationCtx)))
            for (i in 0 until aiHistory.length()) messages.put(aiHistory.get(i))
            // start marks where this turn's text begins in sb.
            val start = sb.length
            var calls: JSONArray? = null
            var error: String? = null
            // calls and error are read right after this call returns, so they hold whatever the
            // callbacks set during it.
            client.streamAiChat(messages, AndroidAiTools.toolsSchema(),
                onChunk = { sb.append(it); val t = sb.toString(); onMain { setAiReply(replyId, t) } },
                onToolCalls = { calls = it }, onDone = {}, onError = { error = it })
            // An error ends the loop. The warning goes on its own line when some text is already
            // there.
            if (error != null) {
                sb.append(if (sb.isEmpty()) "⚠️ $error" else "\n⚠️ $error")
                val t = sb.toString()
                onMain { setAiReply(replyId, t) }
                break
            }
            // Only this turn's text is stored as the assistant turn.
            val said = JSONObject().put("role", "assistant").put("content", sb.substring(start))
            aiHistory.put(said)
            // Without tool calls, the model has finished.
            val tc = calls ?: break
            // Added to the object already in aiHistory, so the stored turn carries its calls.
            said.put("tool_calls", tc)
            for (k in 0 until tc.length()) {
                // Entries without a function object are skipped.
                val fn = tc.optJSONObject(k)?.optJSONObject("function") ?: continue
                val name = fn.optString("name")
                // Ollama sends the arguments as an object, OpenAI-style backends as JSON text.
                val args = fn.optJSONObject("arguments") ?: runCatching { JSONObject(fn.optString("arguments")) }.getOrElse { JSONObject() }
                // The tool name is shown on Main through AiPromptFunctionStatus while the tool
                // runs here.
                onMain { AiPromptFunctionStatus(this, sb, name, replyId).run() }
                // The tools run one after another on this IO thread.
                val result = AndroidAiTools.executeTool(applicationCtx, client, name, args)
                // Each result goes back under the tool's name for the next turn.
                aiHistory.put(JSONObject().put("role", "tool").put("tool_name", name).put("content", result))
            }
        }
        // Reached after an error, after a turn without tool calls, or after the 8th turn.
        onMain { AiPromptDone(this, replyId).run() }
    }

    private fun setAiReply(id: String, text: String) {
        // A message that is no longer in the list, for example after logout, is left alone.
        val idx = aiMessages.indexOfFirst { it.id == id }
        if (idx >= 0) aiMessages[idx] = aiMessages[idx].copy(text = text)
    }

    // ── Profile and admin ─────────────────────────────────────────────────────

    fun loadTop() {
        viewModelScope.launch(Dispatchers.IO) {
            val arr = client.fetchTop()
            withContext(Dispatchers.Main) {
                topStalkers.clear()
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                    topStalkers.add(TopStalker(it.strOrEmpty("username"), it.strOrEmpty("nickname"), it.optInt("xp"),
                        it.strOrEmpty("rankName"), it.strOrEmpty("rankIcon"), it.strOrEmpty("factionName"),
                        it.strOrEmpty("factionIcon"), it.optBoolean("online")))
                }
            }
        }
    }
    fun changeNickname(nickname: String) =
        postThen("/api/profile/nickname", JSONObject().put("nickname", nickname.trim())) { changeNicknameDone(it, nickname) }
    fun changePassword(oldPass: String, newPass: String) =
        postThen("/api/profile/password", JSONObject().put("oldPassword", oldPass).put("newPassword", newPass)) { changePasswordDone(it) }
    fun changeFaction(factionId: String) {
        // The name for the result comes from factions, or is the id itself when the faction is not
        // listed.
        val name = factions.find { it.id == factionId }?.name ?: factionId
        postThen("/api/profile/faction", JSONObject().put("factionId", factionId)) { changeFactionDone(it, factionId, name) }
    }
    /** The users and the server telemetry of the admin part. */
    fun loadAdminPanel() {
        viewModelScope.launch(Dispatchers.IO) {
            // Users and telemetry are fetched in turn. A reply without "users" leaves the list
            // empty.
            val users = client.getJson("/api/admin/users").optJSONArray("users")
            val t = client.getJson("/api/admin/telemetry")
            withContext(Dispatchers.Main) {
                adminUsers.clear()
                for (i in 0 until (users?.length() ?: 0)) users!!.optJSONObject(i)?.let {
                    adminUsers.add(AdminUserItem(it.strOrEmpty("username"), it.strOrEmpty("nickname"), it.strOrEmpty("role", "user"), it.optInt("xp")))
                }
                // Telemetry changes only on HTTP 200; otherwise the last value stays. Missing
                // fields take the opt defaults given here.
                if (t.optInt("_httpCode") == 200) telemetry.value = ServerTelemetry(
                    t.optLong("uptimeSec"), t.optInt("onlineClients"), t.optInt("cpuPct"), t.optDouble("ramUsedGb", 0.0),
                    t.optDouble("ramTotalGb", 0.0), t.strOrEmpty("gpuName"), t.optInt("gpuTempC"), t.optInt("gpuUtilPct"),
                    t.optInt("vramUsedMb"), t.optInt("vramTotalMb"), t.optBoolean("svcOllama"), t.optBoolean("svcOllamaProxy"),
                    t.optBoolean("svcSingBox"), t.optBoolean("svcCiaDpi"), t.optBoolean("svcWarp"), t.optBoolean("svcTurn"),
                    t.optInt("voiceRooms"), t.optInt("voiceUsers"), t.optDouble("storageUsedGb", 0.0),
                    t.optDouble("storageQuotaGb", 100.0), t.strOrEmpty("serverMac"), t.strOrEmpty("logsText"))
            }
        }
    }
    fun loadAdminDevices() {
        viewModelScope.launch(Dispatchers.IO) {
            val devs = client.getJson("/api/admin/devices").optJSONArray("devices")
            withContext(Dispatchers.Main) {
                adminDevices.clear()
                for (i in 0 until (devs?.length() ?: 0)) devs!!.optJSONObject(i)?.let {
                    adminDevices.add(AdminDeviceItem(it.strOrEmpty("clientId"), it.strOrEmpty("pcName"), it.strOrEmpty("ip"),
                        it.strOrEmpty("mac"), it.strOrEmpty("username"), it.optBoolean("online")))
                }
            }
        }
    }
    /**
     * Starts both loads at once, and each finishes on its own.
     */
    fun loadAdminData() { loadAdminPanel(); loadAdminDevices() }
    fun createUser(username: String, password: String) =
        postThen("/api/admin/users", JSONObject().put("username", username.trim()).put("password", password)) { adminUserCreated(it) }
    /** Nickname and role of a user; a blank password keeps the old one. */
    fun editAdminUser(username: String, nickname: String, role: String, password: String) {
        // The password is sent as given, even when it is blank.
        val body = JSONObject().put("nickname", nickname.trim()).put("role", role).put("password", password)
        viewModelScope.launch(Dispatchers.IO) {
            val r = runCatching { client.postJson("/api/admin/users/" + enc(username), body) }.getOrElse { offline() }
            withContext(Dispatchers.Main) { editAdminUserResult(this@BerlogaViewModel, r) }
        }
    }
    /** Deletes a user, never the signed-in one. */
    fun deleteAdminUser(username: String) {
        // Compared with the signed-in username before any request.
        if (username == session.value.username) { showToast("Себя удалить нельзя"); return }
        viewModelScope.launch(Dispatchers.IO) {
            val done = client.deletePath("/api/admin/users/" + enc(username))
            withContext(Dispatchers.Main) {
                // On success the row is removed locally, without reloading the list.
                if (done) { adminUsers.removeAll { it.username == username }; adminUserDeleted(username) }
                else showToast("Не удалось удалить $username")
            }
        }
    }
    fun deleteUser(username: String) = deleteAdminUser(username)
    fun adminPcAction(clientId: String, ip: String, action: String) =
        postThen("/api/admin/pc", JSONObject().put("clientId", clientId).put("ip", ip).put("action", action)) {
            // The reply's message is preferred, then its error, then "Ошибка".
            adminPcActionDone(it.strOrEmpty("message").ifEmpty { it.strOrEmpty("error", "Ошибка") })
        }
    /** A service action of the server (e.g. "restart" of "ollama"); adminBusy holds until the reply. */
    fun adminServerAction(service: String, action: String) {
        adminBusy.value = true
        postThen("/api/admin/service", JSONObject().put("service", service).put("action", action)) {
            adminServerActionDone(it.strOrEmpty("message").ifEmpty { it.strOrEmpty("error", "Ошибка") })
        }
    }
    /** Wakes a PC: the MAC with any separators, 12 hex digits. */
    fun sendWol(mac: String) {
        // The separators ":", "-", "." and space are removed: "A1-B2-C3-D4-E5-F6" gives
        // "A1B2C3D4E5F6".
        val hex = mac.filter { it !in ":-. " }
        // Exactly 12 characters are required, each a hex digit. Otherwise only wolStatus changes.
        if (hex.length != 12 || hex.any { Character.digit(it, 16) < 0 }) { wolStatus.value = "Некорректный MAC: $mac"; return }
        viewModelScope.launch(Dispatchers.IO) { SendWolCoroutine(hex, this@BerlogaViewModel).run() }
    }
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * The shape of a failed request: ok = false plus an error text.
     */
    private fun offline() = JSONObject().put("ok", false).put("error", "Сервер недоступен")
    /** Posts body to path on IO and hands the reply (or an offline error) to done on Main. */
    private fun postThen(path: String, body: JSONObject, done: (JSONObject) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // Any exception from the post becomes offline().
            val r = runCatching { client.postJson(path, body) }.getOrElse { offline() }
            withContext(Dispatchers.Main) { done(r) }
        }
    }

    // ── Settings and update ───────────────────────────────────────────────────

    private var notificationId = 1

    /** The UI settings as the last run left them. */
    private fun loadSettings() {
        // Each default here matches the field's initial value.
        snowEnabled.value = prefs.getBoolean("snow", false)
        performanceMode.value = prefs.getBoolean("performance_mode", false)
        colorScheme.value = prefs.getString("color_scheme", "stalker") ?: "stalker"
        fontScaleMode.value = prefs.getString("font_scale", "normal") ?: "normal"
        notifsEnabled.value = prefs.getBoolean("notifs", false)
        sfxMessages.value = prefs.getBoolean("sfx_messages", true)
        sfxTags.value = prefs.getBoolean("sfx_tags", true)
        sfxRadio.value = prefs.getBoolean("sfx_radio", true)
    }

    fun setSnowEnabled(on: Boolean) {
        snowEnabled.value = on
        prefs.edit().putBoolean("snow", on).apply()
    }
    fun toggleSnow() = setSnowEnabled(!snowEnabled.value)
    fun setPerformanceMode(on: Boolean) {
        performanceMode.value = on
        prefs.edit().putBoolean("performance_mode", on).apply()
    }
    fun setColorScheme(id: String) {
        colorScheme.value = id
        prefs.edit().putString("color_scheme", id).apply()
    }
    fun setFontScaleMode(id: String) {
        fontScaleMode.value = id
        prefs.edit().putString("font_scale", id).apply()
    }
    /** Keeps the notification switch; while it is on, notifyIfEnabled posts system notifications. */
    fun saveNotifsEnabled(on: Boolean) {
        // Stores true only when the state is already true and on is true: (true, true) gives true,
        // (false, true) gives false, and on = false gives false. notifsEnabled itself is not
        // changed here.
        prefs.edit().putBoolean("notifs", notifsEnabled.value && on).apply()
    }
    /** A system notification of an incoming message or call, while notifications are on. */
    internal fun notifyIfEnabled(title: String, text: String) {
        // With notifications off, nothing is posted.
        if (!notifsEnabled.value) return
        val nm = applicationCtx.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created on every call; creating an existing channel with the same values
        // does nothing.
        nm.createNotificationChannel(NotificationChannel("messages", "Сообщения", NotificationManager.IMPORTANCE_DEFAULT))
        // Tapping the notification opens MainActivity.
        val open = PendingIntent.getActivity(applicationCtx, 0,
            Intent(applicationCtx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // A fresh id each time keeps earlier notifications instead of replacing them.
        nm.notify(notificationId++, Notification.Builder(applicationCtx, "messages")
            .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(text)
            .setContentIntent(open).setAutoCancel(true).build())
    }
    fun setSfxToggles(messages: Boolean, tags: Boolean, radio: Boolean) {
        sfxMessages.value = messages
        sfxTags.value = tags
        sfxRadio.value = radio
        prefs.edit().putBoolean("sfx_messages", messages).putBoolean("sfx_tags", tags).putBoolean("sfx_radio", radio).apply()
    }
    fun testSound(kind: String) = playSound(kind)
    /** Plays the effect of kind: "message", "summon", "tag" or "radio". */
    internal fun playSound(kind: String) {
        // An unknown kind returns without a sound.
        val res = when (kind) {
            "message" -> R.raw.message
            "summon" -> R.raw.summon
            "tag" -> R.raw.tag_call
            "radio" -> R.raw.radio_pshhk
            else -> return
        }
        // create returns null when the sound cannot be loaded, and then nothing plays. Each player
        // releases itself when it finishes.
        MediaPlayer.create(applicationCtx, res)?.apply {
            setOnCompletionListener { it.release() }
            start()
        }
    }
    fun clearAppCache() {
        viewModelScope.launch(Dispatchers.IO) {
            // The cache is cleared through the same tool the assistant can call, and the tool's
            // text is shown as a toast.
            val msg = AndroidAiTools.executeTool(applicationCtx, client, "clear_app_cache", JSONObject())
            withContext(Dispatchers.Main) { showToast(msg) }
        }
    }
    /**
     * Asks the server for the update file. The server version counts as installed when the last
     * update handed to the installer has that mtime and this build is not the one that handed it
     * over; an automatic check also skips a version postponed with "Позже".
     */
    fun checkBentoUpdate(manual: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            val r = client.getJson("/api/app/version")
            withContext(Dispatchers.Main) {
                // A manual check reports a failed request; an automatic one stays silent.
                if (r.optInt("_httpCode") != 200) { if (manual) checkBentoUpdateFailed(); return@withContext }
                // The values are wrapped in Ref holders for checkBentoUpdateApplied.
                val found = Ref.LongRef().apply { element = r.optLong("mtime") }
                val size = Ref.LongRef().apply { element = r.optLong("size") }
                // Example: the build with time B stored mtime M when it handed over an update.
                // Running any build whose time differs from B gives installed = M; still running B
                // gives 0.
                val installed = if (prefs.getLong("pending_bento_build_time", 0L) != BuildConfig.BUILD_TIME_MS)
                    prefs.getLong("pending_bento_mtime", 0L) else 0L
                // The snooze applies to automatic checks only. "Позже" stores the mtime through
                // snoozeBentoUpdate.
                if (!manual && found.element == prefs.getLong("snoozed_bento_mtime", 0L)) return@withContext
                checkBentoUpdateApplied(found, installed, size, manual)
            }
        }
    }
    fun downloadAndInstallBentoUpdate() {
        // With no offered update, there is nothing to download.
        val (mtime, size) = availableBentoUpdate.value ?: return
        updateDownloading.value = true
        updateError.value = ""
        viewModelScope.launch(Dispatchers.IO) {
            // Written to a fixed path in the cache.
            val dest = File(applicationCtx.cacheDir, "BEERLOGA_KPK.apk")
            val ok = client.downloadToFile("${BerlogaClient.BASE_URL}/api/app/download", dest, size, BentoUpdateProgressCallback(this@BerlogaViewModel))
            withContext(Dispatchers.Main) {
                // A cancel in the meantime lowered updateDownloading, so the installer is not
                // started.
                if (updateDownloading.value) installBentoUpdate(this@BerlogaViewModel, ok, dest, mtime, applicationCtx)
            }
        }
    }
    fun confirmBentoUpdate() = downloadAndInstallBentoUpdate()
    fun cancelBentoUpdate() {
        // Lowered first, so the end of the download skips the install.
        updateDownloading.value = false
        client.cancelActiveTransfer()
        transferProgress.value = TransferProgress()
    }
    fun snoozeBentoUpdate() {
        // Stores the offered mtime; automatic checks then skip that exact version.
        availableBentoUpdate.value?.let { prefs.edit().putLong("snoozed_bento_mtime", it.first).apply() }
    }

    override fun onCleared() {
        // Stale callbacks of the socket are ignored from here on.
        wsGeneration++
        client.closeAll()
        voiceEngine.stopVoice()
        // false discards a note that is still being recorded.
        stopAndSendVoiceNote(false)
        stopAudio()
    }

    /** Display name and size of a picked document, or ("file", -1) when the provider tells neither. */
    internal fun uriNameAndSize(uri: Uri): Pair<String, Long> {
        // These defaults are returned when the query fails or gives nothing.
        var name = "file"
        var size = -1L
        // Any exception from the query keeps the defaults.
        runCatching {
            applicationCtx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val si = c.getColumnIndex(OpenableColumns.SIZE)
                    // A missing column or a null value keeps the default.
                    if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni)
                    if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
                }
            }
        }
        return name to size
    }
}
