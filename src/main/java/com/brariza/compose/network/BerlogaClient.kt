/*
 * Handles all traffic between the app and the server: authenticated JSON calls, streamed uploads
 * and downloads with progress reports, a line-by-line AI chat stream, and two WebSockets. Two
 * OkHttp clients each read the mutable authToken on every request, so a token set after login
 * applies to every later call. Transfer methods register their Call objects in activeTransferCalls
 * and poll transferCancelled, which lets cancelActiveTransfer abort them from another thread.
 * Every HTTP method blocks until the response is read, so callers must run them off the main
 * thread. Most JSON results carry an added "_httpCode" key with the HTTP status.
 */
package com.brariza.compose.network

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.URLEncoder
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

/**
 * The context is used only for its contentResolver, to open streams for the Uri-based uploads.
 */
class BerlogaClient(
    private val context: Context
) {

    companion object {
        /**
         * Prefixed to every relative API path. WS_BASE below plays the same role for the two
         * socket endpoints. Both are a setting: the system property berloga.server (an http(s)
         * address) points the app at another server, and tests assign them directly.
         */
        @Volatile @JvmStatic var BASE_URL = System.getProperty("berloga.server") ?: "https://server.example"
        @Volatile @JvmStatic var WS_BASE = BASE_URL.replaceFirst("http", "ws")
    }

    /**
     * Volatile so that interceptors running on OkHttp threads see a token written from another
     * thread. An empty string means requests go out without auth headers, and connectMediaWs
     * refuses to connect.
     */
    @Volatile
    var authToken: String = ""

    /**
     * Replaced by connectMainWs and set to null by closeAll. sendWs does nothing while it is null.
     */
    private var mainWs: WebSocket? = null
    private var mediaWs: WebSocket? = null
    // Все одновременные вызовы в активных загрузках/выгрузках — чтобы можно было
    // принудительно отменить их всех сразу (см. [cancelActiveTransfer]).
    private val activeTransferCalls =
        Collections.synchronizedList(mutableListOf<Call>())
    /**
     * Set to true by cancelActiveTransfer. It is reset to false at the start of the streamed uploads,
     * downloadToStream and downloadToFile, and polled by the download read loops between chunks.
     */
    @Volatile private var transferCancelled = false

    /**
     * Sets the flag first, so download loops stop at their next check. It then cancels every
     * registered call, which also breaks reads that are blocked on the network.
     */
    fun cancelActiveTransfer() {
        transferCancelled = true
        synchronized(activeTransferCalls) {
            // Iterating a synchronizedList needs the lock held by hand. Copying the list under the
            // lock lets the cancel calls run outside it, and runCatching stops one failing cancel
            // from skipping the rest.
            activeTransferCalls.toList()
        }.forEach { runCatching { it.cancel() } }
        // The transfer methods also remove their own call in finally blocks. Removing a call that
        // was already cleared here just returns false.
        synchronized(activeTransferCalls) { activeTransferCalls.clear() }
    }

    // HTTP-клиент для обычных API-вызовов.
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request()
            // Bearer + cookie sid, если токен задан.
            val tok = authToken
            // The same token goes out both as a Bearer header and as an sid cookie. A request with
            // no token passes through unchanged.
            val authed = if (tok.isNotEmpty()) req.newBuilder()
                .header("Authorization", "Bearer $tok")
                .header("Cookie", "sid=$tok")
                .build()
            else req
            chain.proceed(authed)
        }
        .build()

    /**
     * Отдельный клиент для загрузки/скачивания больших файлов.
     * Принудительно HTTP/1.1, долгие таймауты на чтение/запись.
     */
    private val transferHttp: OkHttpClient = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        // Пул из 8 соединений для параллельных загрузок.
        .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.MINUTES)
        .writeTimeout(30, TimeUnit.MINUTES)
        .addInterceptor { chain ->
            val req = chain.request()
            // Same auth rule as the http client, so the long-running transfer calls authenticate
            // the same way as ordinary API calls.
            val tok = authToken
            val authed = if (tok.isNotEmpty()) req.newBuilder()
                .header("Authorization", "Bearer $tok")
                .header("Cookie", "sid=$tok")
                .build()
            else req
            chain.proceed(authed)
        }
        .build()

    /* ================= НИЗКОУРОВНЕВЫЕ МЕТОДЫ ================= */

    fun login(username: String, password: String): JSONObject {
        // "remember" is always sent as true.
        val body = JSONObject().apply {
            put("username", username)
            put("password", password)
            put("remember", true)
        }
        val req = Request.Builder()
            .url("$BASE_URL/api/auth/login")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // The body is parsed whatever the status, and the status is added as "_httpCode" so the
        // caller can tell a rejected login apart. Network errors and a non-JSON body throw to the
        // caller.
        return http.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: "{}"
            JSONObject(text).apply { put("_httpCode", resp.code) }
        }
    }

    /**
     * Returns null on a non-2xx status, on any network error, or when the body is not JSON.
     */
    fun fetchMe(): JSONObject? {
        val req = Request.Builder().url("$BASE_URL/api/auth/me").get().build()
        return try {
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return null
                JSONObject(r.body?.string() ?: "{}")
            }
        } catch (e: Exception) { null }
    }

    /**
     * Returns an empty array on any failure or when the "stalkers" key is missing, so an error
     * looks the same as an empty list.
     */
    fun fetchTop(): JSONArray {
        val req = Request.Builder().url("$BASE_URL/api/stalkers/top").get().build()
        return try {
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return JSONArray()
                val j = JSONObject(r.body?.string() ?: "{}")
                j.optJSONArray("stalkers") ?: JSONArray()
            }
        } catch (e: Exception) { JSONArray() }
    }

    /**
     * Same pattern as fetchTop, reading the "stickers" key.
     */
    fun fetchStickers(): JSONArray {
        val req = Request.Builder().url("$BASE_URL/api/stickers/list").get().build()
        return try {
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return JSONArray()
                val j = JSONObject(r.body?.string() ?: "{}")
                j.optJSONArray("stickers") ?: JSONArray()
            }
        } catch (e: Exception) { JSONArray() }
    }

    fun fetchStorage(relPath: String): JSONObject {
        // URLEncoder uses form encoding, so "a b/c" becomes "a+b%2Fc" in the query.
        val qp = URLEncoder.encode(relPath, "UTF-8")
        val req = Request.Builder().url("$BASE_URL/api/storage/list?path=$qp").get().build()
        // The status is not checked and errors are not caught, so network failures and non-JSON
        // bodies throw to the caller.
        return http.newCall(req).execute().use { r ->
            JSONObject(r.body?.string() ?: "{}")
        }
    }

    /**
     * Returns true only on a 2xx status. Network errors throw.
     */
    fun createFolder(relPath: String, name: String): Boolean {
        val body = JSONObject().apply {
            put("path", relPath)
            put("name", name)
        }
        val req = Request.Builder()
            .url("$BASE_URL/api/storage/mkdir")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return http.newCall(req).execute().use { r -> r.isSuccessful }
    }

    /**
     * Same encoding as fetchStorage. Returns true only on 2xx, and exceptions propagate.
     */
    fun deleteStorageItem(relPath: String): Boolean {
        val qp = URLEncoder.encode(relPath, "UTF-8")
        val req = Request.Builder().url("$BASE_URL/api/storage/delete?path=$qp").delete().build()
        return http.newCall(req).execute().use { r -> r.isSuccessful }
    }

    /** Загрузка байтов в endpoint */
    fun uploadFile(endpoint: String, fileName: String, bytes: ByteArray): JSONObject {
        val qp = URLEncoder.encode(fileName, "UTF-8")
        // Keeps existing query parameters. "/api/x?dir=a" becomes "/api/x?dir=a&name=…", while
        // "/api/x" becomes "/api/x?name=…".
        val sep = if (endpoint.contains("?")) "&" else "?"
        val req = Request.Builder()
            .url("$BASE_URL$endpoint${sep}name=$qp")
            .post(bytes.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        // Uses transferHttp for its 30-minute timeouts, but the whole file is already in memory as
        // bytes.
        return transferHttp.newCall(req).execute().use { r ->
            val j = try { JSONObject(r.body?.string() ?: "{}") } catch (e: Exception) { JSONObject() }
            j.put("_httpCode", r.code)
            j
        }
    }

    /**
     * Потоковая загрузка из [uri] напрямую — без чтения файла целиком в ОЗУ
     * (в отличие от [uploadFile], который требует весь файл в byteArray).
     * Отслеживает активную отправку через [activeTransferCalls], чтобы
     * [cancelActiveTransfer] мог её прервать.
     */
    fun uploadUri(
        endpoint: String,
        fileName: String,
        uri: Uri,
        contentLength: Long = -1L,
        onProgress: (loaded: Long, total: Long, bytesPerSec: Double) -> Unit = { _, _, _ -> }
    ): JSONObject {
        val qp = URLEncoder.encode(fileName, "UTF-8")
        val sep = if (endpoint.contains("?")) "&" else "?"
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            // A length of -1 tells OkHttp the size is unknown, and it then sends the body with
            // chunked transfer encoding.
            override fun contentLength(): Long = contentLength
            override fun writeTo(sink: BufferedSink) {
                // The stream is opened inside writeTo, so each time OkHttp writes the body it
                // starts from the beginning of the content.
                val ins = context.contentResolver.openInputStream(uri)
                    ?: throw IOException("Cannot open $uri")
                ins.use { src ->
                    val buf = ByteArray(64 * 1024)
                    val startNanos = System.nanoTime()
                    var lastReport = startNanos
                    var sent = 0L
                    while (true) {
                        val n = src.read(buf)
                        if (n == -1) break
                        sink.write(buf, 0, n)
                        sent += n
                        val now = System.nanoTime()
                        // 200_000_000 ns is 200 ms, so progress fires at most about five times a
                        // second. The final chunk is not reported unless 200 ms have passed since
                        // the last report.
                        if (now - lastReport >= 200_000_000L) {
                            // The speed is an average since the start, not the rate of the latest
                            // chunk. For example, 3 MiB sent after 1.5 s gives about 2 MiB/s.
                            val elapsedSec = ((now - startNanos) / 1_000_000_000.0).coerceAtLeast(0.05)
                            // This runs on the thread that called execute(), so a UI callback must
                            // switch threads itself.
                            onProgress(sent, contentLength, sent / elapsedSec)
                            lastReport = now
                        }
                    }
                }
            }
        }
        val req = Request.Builder()
            .url("$BASE_URL$endpoint${sep}name=$qp")
            .post(body)
            .build()
        // Clears any earlier cancel so it does not affect this upload. This body loop never reads
        // the flag, so stopping it relies on call.cancel().
        transferCancelled = false
        val call = transferHttp.newCall(req)
        // Registered before execute() so that cancelActiveTransfer can reach the call while the
        // body is being written.
        activeTransferCalls.add(call)
        try {
            call.execute().use { r ->
                val j = try { JSONObject(r.body?.string() ?: "{}") } catch (e: Exception) { JSONObject() }
                j.put("_httpCode", r.code)
                // Returns from uploadUri from inside both lambdas. The finally block still
                // unregisters the call.
                return j
            }
        } finally {
            activeTransferCalls.remove(call)
        }
    }

    /**
     * Потоковая загрузка для «Передачи» (POST /api/transfer/upload?id=) — без
     * полного чтения в ОЗУ, тот же транспорт, что и [uploadUri].
     */
    fun uploadTransferUri(
        tid: String,
        uri: Uri,
        contentLength: Long = -1L,
        onProgress: (loaded: Long, total: Long, bytesPerSec: Double) -> Unit = { _, _, _ -> }
    ): JSONObject {
        // Builds the same streaming body as uploadUri, but the target is fixed and the transfer id
        // goes in the "id" query parameter.
        val qp = URLEncoder.encode(tid, "UTF-8")
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            override fun contentLength(): Long = contentLength
            override fun writeTo(sink: BufferedSink) {
                val ins = context.contentResolver.openInputStream(uri)
                    ?: throw IOException("Cannot open $uri")
                ins.use { src ->
                    val buf = ByteArray(64 * 1024)
                    val startNanos = System.nanoTime()
                    var lastReport = startNanos
                    var sent = 0L
                    while (true) {
                        val n = src.read(buf)
                        if (n == -1) break
                        sink.write(buf, 0, n)
                        sent += n
                        val now = System.nanoTime()
                        if (now - lastReport >= 200_000_000L) {
                            val elapsedSec = ((now - startNanos) / 1_000_000_000.0).coerceAtLeast(0.05)
                            onProgress(sent, contentLength, sent / elapsedSec)
                            lastReport = now
                        }
                    }
                }
            }
        }
        val req = Request.Builder()
            .url("$BASE_URL/api/transfer/upload?id=$qp")
            .post(body)
            .build()
        // Unlike uploadUri, the result has no "_httpCode" key, so the status can only be judged
        // from the body.
        return executeTrackedUpload(req)
    }

    /**
     * Runs a streamed upload registered like uploadUri's call, so cancelActiveTransfer can abort
     * it, and returns the reply body as JSON.
     */
    private fun executeTrackedUpload(req: Request): JSONObject {
        transferCancelled = false
        val call = transferHttp.newCall(req)
        activeTransferCalls.add(call)
        try {
            return call.execute().use { r ->
                try { JSONObject(r.body?.string() ?: "{}") } catch (e: Exception) { JSONObject() }
            }
        } finally {
            activeTransferCalls.remove(call)
        }
    }

    /**
     * POST JSON с долгим таймаутом.
     */
    fun postJsonLong(path: String, bodyObj: JSONObject): JSONObject {
        // Same as postJson, but sent through transferHttp, which uses HTTP/1.1 and a 30-minute
        // read timeout for slow server-side work.
        val req = Request.Builder()
            .url("$BASE_URL$path")
            .post(bodyObj.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return transferHttp.newCall(req).execute().use { r ->
            val j = try { JSONObject(r.body?.string() ?: "{}") } catch (e: Exception) { JSONObject() }
            j.put("_httpCode", r.code)
            j
        }
    }

    /** Загрузка байтов в передачу. */
    fun uploadTransfer(tid: String, bytes: ByteArray): JSONObject {
        // Sent through the ordinary http client, with a 60 s write and 90 s read limit, and the
        // whole payload held in memory.
        val qp = URLEncoder.encode(tid, "UTF-8")
        val req = Request.Builder()
            .url("$BASE_URL/api/transfer/upload?id=$qp")
            .post(bytes.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        // A non-JSON body or a network error throws here, and no status key is added.
        return http.newCall(req).execute().use { r ->
            JSONObject(r.body?.string() ?: "{}")
        }
    }

    /**
     * Same empty-array-on-failure pattern as fetchTop, reading the "users" key.
     */
    fun fetchChatUsers(): JSONArray {
        return try {
            http.newCall(Request.Builder().url("$BASE_URL/api/chat/users").get().build()).execute().use { r ->
                if (!r.isSuccessful) return JSONArray()
                val j = JSONObject(r.body?.string() ?: "{}")
                j.optJSONArray("users") ?: JSONArray()
            }
        } catch (e: Exception) { JSONArray() }
    }

    fun fetchFactions(): JSONArray {
        return try {
            http.newCall(Request.Builder().url("$BASE_URL/api/factions").get().build()).execute().use { r ->
                if (!r.isSuccessful) return JSONArray()
                // A missing body is treated as an empty array.
                val t = r.body?.string()?.trim() ?: "[]"
                // Accepts either a bare array such as "[{…}]" or an object such as
                // {"factions":[…]}. Other JSON gives an empty array, and invalid text is caught
                // below.
                if (t.startsWith("[")) JSONArray(t) else (JSONObject(t).optJSONArray("factions") ?: JSONArray())
            }
        } catch (e: Exception) { JSONArray() }
    }

    /** POST JSON → JSONObject */
    fun postJson(path: String, bodyObj: JSONObject): JSONObject {
        val req = Request.Builder()
            .url("$BASE_URL$path")
            .post(bodyObj.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // Exceptions from execute() propagate. Only a non-JSON body is absorbed, and it becomes an
        // empty object with the status attached.
        return http.newCall(req).execute().use { r ->
            val j = try { JSONObject(r.body?.string() ?: "{}") } catch (e: Exception) { JSONObject() }
            j.put("_httpCode", r.code)
            j
        }
    }

    /** GET JSON → JSONObject */
    fun getJson(path: String): JSONObject {
        // Network errors are caught as well and return an empty object without "_httpCode". That
        // missing key is how a caller can spot a transport failure.
        return try {
            http.newCall(Request.Builder().url("$BASE_URL$path").get().build()).execute().use { r ->
                val j = try { JSONObject(r.body?.string() ?: "{}") } catch (e: Exception) { JSONObject() }
                j.put("_httpCode", r.code)
                j
            }
        } catch (e: Exception) { JSONObject() }
    }

    /**
     * Расшифровка голосового на сервере: POST /api/ai/transcribe.
     */
    fun transcribeVoice(fileUrl: String, room: String, msgId: String): JSONObject {
        val body = JSONObject().apply {
            put("fileUrl", fileUrl)
            put("room", room)
            put("msgId", msgId)
        }
        // Goes through postJson, so the result carries "_httpCode" and network errors throw.
        return postJson("/api/ai/transcribe", body)
    }

    /**
     * Пинг до сервера: засекаем время полного HTTP-запроса HEAD
     * (а не время открытия сокета). Возвращаем -1 при недоступности.
     */
    fun measurePingMs(): Long {
        // t0 is taken before the request is built, so the figure includes connection setup, TLS
        // and the full round trip.
        val t0 = System.currentTimeMillis()
        return try {
            val req = Request.Builder().url("$BASE_URL/api/app/version").head().build()
            // Any response status counts as reachable. The floor of 1 keeps a successful result
            // above zero, so -1 stays the only failure value.
            http.newCall(req).execute().use {
                (System.currentTimeMillis() - t0).coerceAtLeast(1)
            }
        } catch (e: Exception) {
            -1L
        }
    }

    /** HTTP DELETE по пути */
    fun deletePath(path: String): Boolean {
        // Returns false on a non-2xx status or on any exception.
        return try {
            val req = Request.Builder().url("$BASE_URL$path").delete().build()
            http.newCall(req).execute().use { r -> r.isSuccessful }
        } catch (e: Exception) { false }
    }

    /**
     * Потоковая загрузка файла с диска напрямую (без чтения целиком в байты),
     * в отличие от [uploadTransfer] с ByteArray.
     */
    fun uploadFileFromPath(
        tid: String,
        file: File,
        onProgress: (loaded: Long, total: Long, bytesPerSec: Double) -> Unit = { _, _, _ -> }
    ): JSONObject {
        val qp = URLEncoder.encode(tid, "UTF-8")
        // file.length() serves both as the declared Content-Length and as the progress total.
        val total = file.length()
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            override fun contentLength(): Long = total
            override fun writeTo(sink: BufferedSink) {
                // The file is reopened on each writeTo, so every body write streams from offset 0.
                file.inputStream().use { src ->
                    val buf = ByteArray(64 * 1024)
                    val startNanos = System.nanoTime()
                    var lastReport = startNanos
                    var sent = 0L
                    while (true) {
                        val n = src.read(buf)
                        if (n == -1) break
                        sink.write(buf, 0, n)
                        sent += n
                        val now = System.nanoTime()
                        if (now - lastReport >= 200_000_000L) {
                            val elapsedSec = ((now - startNanos) / 1_000_000_000.0).coerceAtLeast(0.05)
                            onProgress(sent, total, sent / elapsedSec)
                            lastReport = now
                        }
                    }
                }
            }
        }
        val req = Request.Builder()
            .url("$BASE_URL/api/transfer/upload?id=$qp")
            .post(body)
            .build()
        // Like uploadTransferUri it returns no "_httpCode".
        return executeTrackedUpload(req)
    }

    /**
     * Потоковый чат с ИИ: POST /api/ai/chat отдаёт \n-разделённый список JSON-объектов
     * ({"message":{"content":"…"},"done":false} → {"done":true}). Читаем построчно и
     * дёргаем [onChunk] на каждый кусок; 'tool_calls' собираем и отдаём в [onToolCalls].
     * Вызывать ТОЛЬКО из фонового потока.
     */
    fun streamAiChat(
        messages: JSONArray,
        tools: JSONArray? = null,
        onChunk: (String) -> Unit,
        onToolCalls: (JSONArray) -> Unit = {},
        onDone: () -> Unit,
        onError: (String) -> Unit
    ) {
        // "tools" is sent only when the array is non-empty.
        val body = JSONObject().apply {
            put("messages", messages)
            put("stream", true)
            if (tools != null && tools.length() > 0) put("tools", tools)
        }
        val req = Request.Builder()
            .url("$BASE_URL/api/ai/chat")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // If the request cannot be sent, only onError fires and onDone is never called.
        val r = try {
            http.newCall(req).execute()
        } catch (e: Exception) {
            onError(e.message ?: "Ошибка сети"); return
        }
        try {
            r.use { resp ->
                if (!resp.isSuccessful) { onError("Ошибка ИИ: HTTP ${resp.code}"); return }
                // A missing body counts as a finished stream with no content.
                val src = resp.body?.byteStream() ?: run { onDone(); return }
                // Tool calls from every line are gathered here and handed over once, after the
                // stream ends.
                val toolCalls = JSONArray()
                src.bufferedReader().use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        val t = line.trim()
                        if (t.isEmpty()) continue
                        try {
                            val j = JSONObject(t)
                            val msg = j.optJSONObject("message")
                            // Pieces that are empty or the literal text "null" are skipped, so
                            // onChunk only gets real text.
                            val piece = msg?.optString("content") ?: ""
                            if (piece.isNotEmpty() && piece != "null") onChunk(piece)
                            val tc = msg?.optJSONArray("tool_calls")
                            // Each tool-call entry is appended one by one, so arrays spread over
                            // several lines merge in order.
                            if (tc != null) for (k in 0 until tc.length()) toolCalls.put(tc.get(k))
                            // A line with "done": true stops reading even if more lines follow.
                            // Callbacks then run in this order: onChunk for each piece,
                            // onToolCalls if any, then onDone.
                            if (j.optBoolean("done", false)) break
                        } catch (_: Exception) { /* битая строка — пропускаем */ }
                    }
                }
                if (toolCalls.length() > 0) onToolCalls(toolCalls)
                onDone()
            }
        } catch (e: Exception) {
            // A read error in mid-stream ends with onError only. Chunks already delivered stay
            // delivered, and collected tool calls are dropped.
            onError(e.message ?: "Ошибка сети")
        }
    }

    /* ================= WebSocket ================= */

    fun connectMainWs(
        deviceName: String,
        deviceUid: String,
        onOpen: () -> Unit,
        onMessage: (JSONObject) -> Unit,
        onClosed: () -> Unit
    ) {
        // Drops any earlier main socket, so at most one stays tracked in mainWs.
        mainWs?.cancel()
        // The token goes in the query string, URL-encoded. The handshake also passes through the
        // http interceptor, which adds the same token as headers.
        val url = "$WS_BASE/ws?device=${URLEncoder.encode(deviceName, "UTF-8")}" +
                "&uid=${URLEncoder.encode(deviceUid, "UTF-8")}" +
                "&token=${URLEncoder.encode(authToken, "UTF-8")}"
        val req = Request.Builder().url(url).build()
        // Listener callbacks run on OkHttp's socket thread, not on the caller's thread.
        mainWs = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, r: Response) { onOpen() }
            override fun onMessage(ws: WebSocket, text: String) {
                // Every text frame is parsed as a JSON object before it is handed on.
                onMessage(JSONObject(text))
            }
            // A failure and a normal close both end in the same onClosed callback, so the caller
            // cannot tell them apart.
            override fun onFailure(ws: WebSocket, t: Throwable, r: Response?) { onClosed() }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) { onClosed() }
        })
    }

    fun connectMediaWs(clientId: String, onWatchers: (Int) -> Unit) {
        // The old socket is cancelled before the checks below, so an empty token or clientId
        // leaves no live media connection.
        mediaWs?.cancel()
        if (authToken.isEmpty() || clientId.isEmpty()) return
        val url = "$WS_BASE/ws-media?token=${URLEncoder.encode(authToken, "UTF-8")}" +
                "&cid=${URLEncoder.encode(clientId, "UTF-8")}"
        val req = Request.Builder().url(url).build()
        mediaWs = http.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(ws: WebSocket, text: String) {
                try {
                    val m = JSONObject(text)
                    // Only "media-vstats" messages are used. Other types and unparseable frames
                    // are ignored, and a missing count is read as 0.
                    if (m.optString("type") == "media-vstats") {
                        onWatchers(m.optInt("watchers", 0))
                    }
                } catch (e: Exception) {}
            }
        })
    }

    fun sendWs(obj: JSONObject) {
        // Does nothing when no socket exists, and the Boolean returned by send is discarded.
        mainWs?.send(obj.toString())
    }

    fun sendMedia(obj: JSONObject): Boolean {
        // Returns false when there is no socket or when send refuses the message.
        return mediaWs?.send(obj.toString()) ?: false
    }

    fun closeAll() {
        // Code 1000 is a normal WebSocket closure. Each close is wrapped separately so that a
        // failure on one still lets the other run.
        try { mainWs?.close(1000, "bye") } catch (e: Exception) {}
        try { mediaWs?.close(1000, "bye") } catch (e: Exception) {}
        // Clearing the references makes later sendWs calls do nothing and sendMedia return false.
        mainWs = null; mediaWs = null
    }

    /**
     * Скачивание файла в OutputStream потоком с отслеживанием скорости (байт/сек).
     * Возвращает false при ошибке или отмене.
     */
    fun downloadToStream(
        url: String,
        out: OutputStream,
        expectedSize: Long = -1L,
        onProgress: (loaded: Long, total: Long, bytesPerSec: Double) -> Unit = { _, _, _ -> }
    ): Boolean {
        // Clears any earlier cancel. downloadToFile calls this method too, so the flag is reset
        // again on its fallback path.
        transferCancelled = false
        return try {
            val req = Request.Builder().url(url).get().build()
            val call = transferHttp.newCall(req)
            activeTransferCalls.add(call)
            try {
                call.execute().use { r ->
                    if (!r.isSuccessful) return false
                    // A non-2xx status or a missing body returns false, and the finally block
                    // still unregisters the call.
                    val body = r.body ?: return false
                    val cl = body.contentLength()
                    // contentLength() is -1 when the server gives no length, so the caller's guess
                    // is used. For example, no header and an expectedSize of 10_000_000 gives a
                    // total of 10_000_000.
                    val total = if (cl > 0) cl else expectedSize
                    body.byteStream().use { ins ->
                        val buf = ByteArray(256 * 1024)
                        val startNanos = System.nanoTime()
                        var loaded = 0L
                        var lastReport = startNanos
                        while (true) {
                            // The flag is checked before every read. A blocked read is broken by
                            // call.cancel() instead: it throws, and the outer catch returns false.
                            if (transferCancelled) break
                            val n = ins.read(buf)
                            if (n == -1) break
                            out.write(buf, 0, n)
                            loaded += n
                            val now = System.nanoTime()
                            // Репортим не чаще ~5 раз в секунду.
                            if ((now - lastReport) >= 200_000_000L || (total in 1..loaded)) {
                                val elapsedSec = ((now - startNanos) / 1_000_000_000.0).coerceAtLeast(0.05)
                                onProgress(loaded, total, loaded / elapsedSec)
                                lastReport = now
                            }
                        }
                        // The stream is flushed but not closed. The caller owns out, and
                        // downloadToFile closes it with use.
                        out.flush()
                    }
                    // True only when the loop ended at end-of-stream rather than on cancel.
                    !transferCancelled
                }
            } finally {
                activeTransferCalls.remove(call)
            }
        } catch (e: Exception) {
            // Any exception, including one caused by cancelling the call, gives false. Bytes
            // already written to out stay there.
            false
        }
    }

    /**
     * Скачивание в файл: если сервер поддерживает Range и файл не меньше 512 КБ —
     * 4 параллельных Range-запроса; иначе (или если это не удалось) —
     * однопоточно через [downloadToStream].
     */
    fun downloadToFile(
        url: String,
        dest: File,
        expectedSize: Long = -1L,
        onProgress: (loaded: Long, total: Long, bytesPerSec: Double) -> Unit = { _, _, _ -> }
    ): Boolean {
        transferCancelled = false
        // The caller's expected size is used unless the HEAD response gives a positive
        // Content-Length.
        var total = expectedSize
        var canRange = false
        try {
            val head = Request.Builder().url(url).head().build()
            // If the HEAD request fails, the code keeps expectedSize and canRange stays false,
            // which forces the single-stream path.
            transferHttp.newCall(head).execute().use { r ->
                if (r.isSuccessful) {
                    val cl = r.header("Content-Length")?.toLongOrNull() ?: -1L
                    if (cl > 0) total = cl
                    // Only an Accept-Ranges value that contains "bytes" enables ranged fetching.
                    // "none" or a missing header disables it.
                    canRange = r.header("Accept-Ranges")?.contains("bytes", ignoreCase = true) == true
                }
            }
        } catch (_: Exception) {}

        // The threshold is 524288 bytes. A 10 MB file with range support is split across four
        // threads, while a 300 KB file goes straight to the single stream.
        if (canRange && total >= 512L * 1024L && !transferCancelled) {
            try {
                // Both a false result and an exception fall through to the cancel check and then
                // to the single-stream path.
                if (downloadRangedToFile(url, dest, total, onProgress)) return true
            } catch (_: Exception) {
            }
            // Многопоточный путь не получился — при отмене удаляем файл,
            // иначе пробуем однопоточный откат ниже.
            if (transferCancelled) {
                runCatching { dest.delete() }
                return false
            }
        }
        return try {
            // FileOutputStream truncates dest, discarding anything the ranged attempt wrote. A
            // zero-length result counts as failure.
            FileOutputStream(dest).use { fos ->
                downloadToStream(url, fos, total, onProgress)
            } && !transferCancelled && dest.length() > 0
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Splits [0, total) into four inclusive byte ranges, downloads them on separate threads into
     * one preallocated file, and waits for all of them.
     */
    private fun downloadRangedToFile(
        url: String,
        dest: File,
        total: Long,
        onProgress: (loaded: Long, total: Long, bytesPerSec: Double) -> Unit
    ): Boolean {
        val parts = 4
        // This is ceiling division. With a total of 1,000,001 the part size is 250,001, giving
        // ranges 0-250000, 250001-500001, 500002-750002 and 750003-1000000, the last one clamped
        // by coerceAtMost.
        val partSize = (total + parts - 1) / parts
        // Presizing lets each thread seek to its own offset and write without coordinating with
        // the others. It also truncates any longer existing file to exactly total.
        RandomAccessFile(dest, "rw").use { it.setLength(total) }
        // One shared counter across all segments, so progress reflects the combined bytes.
        val loadedAtomic = AtomicLong(0L)
        // A failure in any segment sets this, which stops the read loops of the other segments
        // too.
        val failed = AtomicBoolean(false)
        val startNanos = System.nanoTime()
        // Shared across threads, so reports from all segments together stay about 200 ms apart.
        val lastReport = AtomicLong(startNanos)
        val threads = ArrayList<Thread>(parts)
        repeat(parts) { i ->
            val start = i * partSize
            val end = ((i + 1) * partSize - 1).coerceAtMost(total - 1)
            // Each thread opens its own RandomAccessFile, so no file handle is shared.
            val t = Thread {
                downloadSegment(
                    start, end, url, dest, loadedAtomic, failed,
                    lastReport, startNanos, total, onProgress
                )
            }
            t.start()
            threads += t
        }
        // All segments must finish before the result is judged.
        threads.forEach { it.join() }
        // Success needs no cancel, no segment failure, and a file length equal to total.
        return !transferCancelled && !failed.get() && dest.length() == total
    }

    private fun downloadSegment(
        start: Long,
        end: Long,
        url: String,
        dest: File,
        loadedAtomic: AtomicLong,
        failed: AtomicBoolean,
        lastReport: AtomicLong,
        startNanos: Long,
        total: Long,
        onProgress: (loaded: Long, total: Long, bytesPerSec: Double) -> Unit
    ) {
        // Skips a range that is empty or that starts after a cancel.
        if (start > end || transferCancelled) return
        var call: Call? = null
        try {
            // The end of an HTTP byte range is inclusive, matching the inclusive end computed by
            // the caller.
            val req = Request.Builder().url(url).header("Range", "bytes=$start-$end").get().build()
            call = transferHttp.newCall(req)
            activeTransferCalls.add(call)
            call.execute().use { r ->
                if (r.code != 206 && r.code != 200) { failed.set(true); return }
                val body = r.body ?: run { failed.set(true); return }
                RandomAccessFile(dest, "rw").use { raf ->
                    raf.seek(start)
                    val buf = ByteArray(128 * 1024)
                    body.byteStream().use { ins ->
                        while (!transferCancelled && !failed.get()) {
                            val n = ins.read(buf)
                            if (n == -1) break
                            raf.write(buf, 0, n)
                            // The value returned is the combined byte count after this chunk, and
                            // it is what gets reported as progress.
                            val loaded = loadedAtomic.addAndGet(n.toLong())
                            val curNow = System.nanoTime()
                            val last = lastReport.get()
                            // A combined count that reaches the total forces a final report even
                            // inside the 200 ms window.
                            if ((curNow - last) >= 200_000_000L || loaded >= total) {
                                // Защита от гонки на lastReport: если другой поток
                                // уже обновил его перед нами — просто не репортим
                                // в этом проходе.
                                if (lastReport.compareAndSet(last, curNow)) {
                                    val elapsedSec = ((curNow - startNanos) / 1_000_000_000.0).coerceAtLeast(0.05)
                                    onProgress(loaded, total, loaded / elapsedSec)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception, including one from a cancelled call, marks the download failed and
            // stops the sibling segments.
            failed.set(true)
        } finally {
            // call is still null if building the request threw, so there is nothing to unregister.
            call?.let { activeTransferCalls.remove(it) }
        }
    }
}
