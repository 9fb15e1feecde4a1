/*
 * Stub server part: the storage archive as real files under storageRoot (chat uploads and voice
 * notes live there too). Listing, folders, delete, raw uploads, downloads with HEAD and byte
 * ranges, inline previews and image thumbnails, zips built on request and streamed without a
 * length, and public share links (id → path, kept as files in the temp folder).
 */
package stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.URLConnection
import java.net.URLEncoder
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.installStorage() {
    val shares = File(dir, "shares").apply { mkdirs() }

    route("GET", "/api/storage/list", authed { c ->
        val d = storageFile(c.query("path").orEmpty())?.takeIf { it.isDirectory } ?: return@authed error(404, "Папка не найдена")
        val items = JSONArray()
        d.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })).forEach {
            items.put(JSONObject().put("name", it.name).put("isDir", it.isDirectory)
                .put("size", if (it.isDirectory) 0L else it.length()).put("mtime", it.lastModified()))
        }
        json(JSONObject().put("ok", true).put("path", relOf(d)).put("items", items))
    })
    route("POST", "/api/storage/mkdir", authed { c ->
        val b = c.json()
        val name = b.optString("name").trim()
        val d = storageFile(joinRel(b.optString("path"), name))
        when {
            name.isEmpty() || name.contains('/') || d == null -> error(400, "Недопустимое имя")
            d.exists() -> error(409, "Уже существует: $name")
            else -> { d.mkdirs(); ok() }
        }
    })
    route("DELETE", "/api/storage/delete", authed { c ->
        val f = storageFile(c.query("path").orEmpty())
        if (f == null || f == storageRoot.canonicalFile || !f.exists()) error(404, "Не найдено")
        else { f.deleteRecursively(); ok() }
    })
    // Saved under exactly the given name (the chat builds its download links from it).
    route("POST", "/api/storage/upload", authed { c ->
        val name = c.query("name").orEmpty()
        val f = storageFile(joinRel(c.query("path").orEmpty(), name))
        if (name.isBlank() || name.contains('/') || f == null || f.isDirectory) return@authed error(400, "Недопустимое имя")
        f.parentFile.mkdirs()
        f.writeBytes(c.bytes())
        json(JSONObject().put("ok", true).put("path", relOf(f)).put("name", name).put("size", f.length()))
    })
    route("POST", "/api/storage/share", authed { c ->
        val f = storageFile(c.json().optString("path"))?.takeIf { it.exists() } ?: return@authed error(404, "Не найдено")
        val id = UUID.randomUUID().toString().replace("-", "").take(12)
        File(shares, id).writeText(relOf(f))
        json(JSONObject().put("ok", true).put("share", JSONObject().put("id", id).put("urlPath", "/s/$id"))
            .put("id", id).put("url", "/s/$id"))
    })
    for (m in listOf("GET", "HEAD")) {
        // Chat attachments are also fetched by image views of messages, which send no token.
        route(m, "/api/storage/download") { c ->
            val rel = c.query("path").orEmpty()
            if (c.user == null && !rel.startsWith("chat_uploads/")) error(401, "Не авторизован")
            else storageFile(rel)?.takeIf { it.isFile }?.let { fileResponse(c, it) }.headOnly(c)
        }
        route(m, "/api/storage/download-zip", authed { c ->
            storageFile(c.query("path").orEmpty())?.takeIf { it.exists() }?.let { zipResponse(c, it) }.headOnly(c)
        })
        // Public: whoever has the link gets the file, or a folder as a zip.
        route(m, "/s/*") { c ->
            val id = c.path.substringAfterLast('/')
            File(shares, id).takeIf { id.matches(Regex("[0-9a-f]+")) && it.isFile }?.let { storageFile(it.readText()) }
                ?.takeIf { it.exists() }?.let { if (it.isDirectory) zipResponse(c, it) else fileResponse(c, it) }.headOnly(c)
        }
    }
}

/** The file at rel ("/"-separated from the storage root), or null when rel leads out of it. */
internal fun StubServer.storageFile(rel: String): File? {
    val root = storageRoot.canonicalFile
    val f = File(root, rel.trim('/')).canonicalFile
    return f.takeIf { it == root || it.path.startsWith(root.path + File.separator) }
}

private fun StubServer.relOf(f: File) = f.relativeTo(storageRoot.canonicalFile).invariantSeparatorsPath

private fun joinRel(path: String, name: String) = listOf(path.trim('/'), name).filter { it.isNotEmpty() }.joinToString("/")

/**
 * MockWebServer writes a response's body whatever the method, so HEAD keeps the headers (the
 * length of the GET answer included) and loses the body; null is a 404.
 */
private fun MockResponse?.headOnly(c: StubCall): MockResponse {
    val r = this ?: MockResponse().setResponseCode(404).setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(JSONObject().put("ok", false).put("error", "Не найдено").toString())
    if (c.req.method != "HEAD") return r
    val h = r.headers.newBuilder().removeAll("Transfer-Encoding").build()
    return r.setBody(Buffer()).setHeaders(h)
}

/** A file with byte ranges (206 for a Range header); inline=1&thumb=1 gives a small PNG of an image. */
internal fun fileResponse(c: StubCall, f: File): MockResponse {
    val size = f.length()
    val inline = c.query("inline") == "1"
    if (inline && c.query("thumb") == "1") thumbnail(f)?.let {
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(it))
    }
    val r = MockResponse().setHeader("Content-Type", URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream")
        .setHeader("Accept-Ranges", "bytes")
        .setHeader("Content-Disposition", (if (inline) "inline" else "attachment") +
            "; filename*=UTF-8''" + URLEncoder.encode(f.name, "UTF-8").replace("+", "%20"))
    val range = c.req.getHeader("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
    if (range == null) {
        return if (c.req.method == "HEAD") r.setHeader("Content-Length", size) else r.setBody(Buffer().write(f.readBytes()))
    }
    val (a, b) = range.destructured
    val start = if (a.isEmpty()) (size - (b.toLongOrNull() ?: 0L)).coerceAtLeast(0L) else a.toLong()
    val end = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toLong(), size - 1)
    if (start > end) return r.setResponseCode(416).setHeader("Content-Range", "bytes */$size")
    val part = RandomAccessFile(f, "r").use { raf -> ByteArray((end - start + 1).toInt()).also { raf.seek(start); raf.readFully(it) } }
    return r.setResponseCode(206).setHeader("Content-Range", "bytes $start-$end/$size").setBody(Buffer().write(part))
}

/** Images read by ImageIO, scaled to at most 320 px; null for anything else. */
private fun thumbnail(f: File): ByteArray? = runCatching {
    val img = ImageIO.read(f) ?: return@runCatching null
    val k = minOf(1.0, 320.0 / maxOf(img.width, img.height))
    val t = BufferedImage(maxOf(1, (img.width * k).toInt()), maxOf(1, (img.height * k).toInt()), BufferedImage.TYPE_INT_ARGB)
    t.createGraphics().apply { drawImage(img, 0, 0, t.width, t.height, null); dispose() }
    ByteArrayOutputStream().also { ImageIO.write(t, "png", it) }.toByteArray()
}.getOrNull()

/** The folder (or file) zipped with its own name as the top entry, sent chunked: no length, no ranges. */
private fun zipResponse(c: StubCall, f: File): MockResponse {
    val r = MockResponse().setHeader("Content-Type", "application/zip").removeHeader("Content-Length")
    if (c.req.method == "HEAD") return r
    val buf = Buffer()
    ZipOutputStream(buf.outputStream()).use { z ->
        f.walkTopDown().forEach { e ->
            z.putNextEntry(ZipEntry(e.relativeTo(f.parentFile).invariantSeparatorsPath + if (e.isDirectory) "/" else ""))
            if (e.isFile) e.inputStream().use { it.copyTo(z) }
            z.closeEntry()
        }
    }
    return r.setChunkedBody(buf, 64 * 1024)
}
