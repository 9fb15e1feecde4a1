/*
 * Stub server part: the AI assistant. The model cannot be had, so this is a plain stand-in, not a
 * model. /api/ai/chat streams NDJSON lines (as BerlogaClient.streamAiChat reads them) with a reply
 * built from the request: when the question names a job one of the offered tools does (the phone,
 * a URL, "найди ...", "запомни ...") it asks for those tool calls, one per line; a question that
 * begins with the name of an offered tool, optionally followed by a JSON object, asks for that tool
 * with those arguments (`read_file {"path":"Download/a.txt"}`). Once the tool
 * results come back it answers with them; otherwise it says what it is and repeats the question.
 * There is no internet here: web search looks through the names in the storage archive, and
 * fetch_url and download-to-storage fetch for real from loopback addresses only, the downloads
 * landing in the archive folder «ИИ Загрузки». Memory facts are kept per user; the image of
 * /api/ai/meme is a plain square in a colour taken from the prompt.
 */
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.installAi() {
    val memory = ConcurrentHashMap<String, String>()
    val images = ConcurrentHashMap<String, ByteArray>()

    route("GET", "/api/ai/status", authed { json(JSONObject().put("ok", true).put("online", true).put("model", "стенд-ин без модели")) })
    route("POST", "/api/ai/chat", authed { c ->
        val body = c.json()
        val msgs = body.optJSONArray("messages") ?: JSONArray()
        val tools = body.optJSONArray("tools") ?: JSONArray()
        val offered = (0 until tools.length()).map { tools.optJSONObject(it)?.optJSONObject("function")?.optString("name") }.toSet()
        var i = msgs.length() - 1
        val results = mutableListOf<String>()
        while (i >= 0 && msgs.optJSONObject(i)?.optString("role") == "tool") results.add(0, msgs.getJSONObject(i--).optString("content"))
        val lines = if (results.isNotEmpty()) chunks("Готово. " + results.joinToString("\n"))
        else {
            val q = msgs.optJSONObject(i)?.optString("content").orEmpty()
            toolCallsFor(q).filter { it.first in offered }
                .map { (n, a) -> JSONObject().put("function", JSONObject().put("name", n).put("arguments", a)) }
                .map { JSONObject().put("message", JSONObject().put("role", "assistant").put("content", "").put("tool_calls", JSONArray().put(it))).put("done", false) }
                .ifEmpty { chunks("Я стенд-ин Призрака, модели здесь нет. Ты спросил: «$q»") }
        }
        MockResponse().setHeader("Content-Type", "application/x-ndjson")
            .setBody((lines + JSONObject().put("done", true)).joinToString("\n") + "\n")
    })
    route("POST", "/api/ai/web_search", authed { c ->
        val q = c.json().optString("query").trim()
        if (q.isEmpty()) return@authed error(400, "Пустой запрос")
        val words = q.lowercase().split(Regex("\\s+")).filter { it.length > 2 }
        val hits = storageRoot.walkTopDown().filter { f -> f != storageRoot && words.any { it in f.name.lowercase() } }
            .take(10).map { it.relativeTo(storageRoot).path }.toList()
        json(JSONObject().put("ok", true).put("summary",
            if (hits.isEmpty()) "По запросу «$q» ничего не нашлось (интернета нет, искал в архиве)."
            else "По запросу «$q» в архиве: " + hits.joinToString(", ")))
    })
    route("POST", "/api/ai/fetch_url", authed { c ->
        runCatching { fetchLoopback(c.json().optString("url")) }
            .fold({ json(JSONObject().put("ok", true).put("result", String(it).take(3500))) }, { error(502, it.message ?: "Ошибка загрузки") })
    })
    route("POST", "/api/ai/memory", authed { c ->
        val b = c.json()
        memory["${c.user!!.username}/${b.optString("scope", "user")}/${b.optString("key")}"] = b.optString("value")
        ok()
    })
    route("POST", "/api/ai/download-to-storage", authed { c ->
        val b = c.json()
        val url = b.optString("url")
        val name = b.optString("filename").ifBlank { url.substringBefore('?').substringAfterLast('/') }
            .replace(Regex("[\\\\/:*?\"<>|]"), "_").trimStart('.').ifBlank { "download.bin" }
        runCatching { fetchLoopback(url) }.fold({ bytes ->
            File(storageRoot, "ИИ Загрузки").apply { mkdirs() }.resolve(name).writeBytes(bytes)
            json(JSONObject().put("ok", true).put("path", "ИИ Загрузки/$name").put("name", name).put("size", bytes.size))
        }, { error(502, it.message ?: "Ошибка загрузки") })
    })
    route("POST", "/api/ai/meme", authed { c ->
        val prompt = c.json().optString("prompt").trim()
        if (prompt.isEmpty()) return@authed error(400, "Опиши картинку")
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(prompt.hashCode() and 0xFFFFFF); fillRect(0, 0, 256, 256); dispose() }
        val id = UUID.randomUUID().toString()
        images[id] = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        json(JSONObject().put("ok", true).put("url", "/api/ai/images/$id.png"))
    })
    route("GET", "/api/ai/images/*") { c ->
        images[c.path.substringAfterLast('/').removeSuffix(".png")]
            ?.let { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(it)) } ?: error(404, "Нет такой картинки")
    }
}

/** The tools a question calls for, with their arguments, in the order the stand-in asks for them. */
private fun toolCallsFor(q: String): List<Pair<String, JSONObject>> {
    Regex("([a-z_]+)\\s*(\\{.*})?", RegexOption.DOT_MATCHES_ALL).matchEntire(q.trim())?.let { m ->
        runCatching { JSONObject(m.groupValues[2].ifEmpty { "{}" }) }.getOrNull()?.let { return listOf(m.groupValues[1] to it) }
    }
    val low = q.lowercase()
    val url = Regex("https?://\\S+").find(q)?.value
    val rest = q.substringAfter(' ', "").trim()
    return listOfNotNull(
        ("device_info" to JSONObject()).takeIf { Regex("телефон|устройств|батаре|заряд").containsMatchIn(low) },
        url?.let { (if ("хранилищ" in low) "download_to_storage" else "fetch_url") to JSONObject().put("url", it) },
        ("web_search" to JSONObject().put("query", rest)).takeIf { low.startsWith("найди ") },
        ("save_memory" to JSONObject().put("key", rest.substringBefore(' ')).put("value", rest)).takeIf { low.startsWith("запомни ") }
    )
}

/** A reply as stream lines, a word (with its trailing space) per line. */
private fun chunks(text: String): List<JSONObject> = Regex("\\S+\\s*").findAll(text).map {
    JSONObject().put("message", JSONObject().put("role", "assistant").put("content", it.value)).put("done", false)
}.toList()

/** GET of a loopback http URL; anything else is refused, as this stand-in has no internet. */
private fun fetchLoopback(url: String): ByteArray {
    val u = runCatching { URI(url) }.getOrNull()
    require(u?.scheme == "http" && u.host in setOf("127.0.0.1", "localhost")) { "Стенд-ин без интернета: доступны только локальные адреса" }
    val conn = u!!.toURL().openConnection() as HttpURLConnection
    conn.connectTimeout = 5000
    conn.readTimeout = 10000
    try {
        if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")
        return conn.inputStream.use { it.readBytes() }
    } finally {
        conn.disconnect()
    }
}
