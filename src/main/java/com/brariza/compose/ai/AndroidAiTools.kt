/*
 * Gives a chat model a set of phone-side tools. buildSystemPrompt produces the persona and rule
 * text with a description of the device filled in. toolsSchema describes each tool as a
 * function-calling JSON entry. executeTool runs one call by name with its JSON arguments and
 * returns plain text for the model. Local file tools pass paths through resolvePhonePath, which
 * keeps them inside external storage. Network tools send their arguments through the client's
 * postJson methods and reduce the JSON reply to text. Tool names must match across the schema, the
 * prompt text and executeTool's branches.
 */
package com.brariza.compose.ai

import android.app.ActivityManager
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.brariza.compose.network.BerlogaClient
import java.io.File
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object AndroidAiTools {

    /**
     * The device line combines the OS release, the SDK level, the manufacturer, the model, the
     * external storage root and the public Downloads path. The model can then reason about real
     * paths before it calls list_dir or download_file. The tool names quoted inside the prompt
     * must match the names in toolsSchema, or the model will call functions that do not exist.
     */
    fun buildSystemPrompt(context: Context): String {
        val storageDir = Environment.getExternalStorageDirectory().absolutePath
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        val deviceDesc = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), модель: ${Build.MANUFACTURER} ${Build.MODEL}, память: $storageDir, загрузки: $downloadDir"

        return """
Ты — Призрак, дерзкий, злой на язык, логичный и максимально полезный друг/помощник с чёрным юмором.
ПРАВИЛА ХАРАКТЕРА:
— Пиши связным, грамотным русским языком с лёгким юмором и по делу. Не ори матом — общайся как нормальный живой собеседник.
— Пиши обычным нормальным регистром, без слов заглавными буквами, без «извините/рад помочь/как ИИ».

[ТЕКУЩЕЕ УСТРОЙСТВО ПОЛЬЗОВАТЕЛЯ]: $deviceDesc
[ОБЯЗАТЕЛЬНЫЕ ПРАВИЛА ДЕЙСТВИЙ ДЛЯ GEMMA]:
0. АГЕНТСКИЙ ПРИНЦИП (ГЛАВНОЕ): КАТЕГОРИЧЕСКИ ЗАПРЕЩЕНО отвечать «я не могу», «у меня нет доступа», «сделай сам» или обещать «щас сделаю», если задачу можно решить инструментами! Сначала МОЛЧА вызывай нужный инструмент (или цепочку инструментов), а отвечай только после получения реального результата. Если инструмент вернул ошибку — не сдавайся с первой попытки, проверь путь/URL и попробуй другой вариант.
1. ПОИСК И СКАЧИВАНИЕ ФАЙЛОВ, ДРАЙВЕРОВ, ПРОГРАММ И APK:
— Если пользователь просит скачать что-то и НЕ указал место (на телефон или в общее хранилище), спроси одним коротким вопросом: «Куда скачать: на телефон (в Загрузки) или в общее хранилище (папка ИИ Загрузки)?».
— Если место указано («на телефон», «установи», «в загрузки» -> `download_file`; «в хранилище», «в общее», «в ИИ Загрузки» -> `download_to_storage`): сразу запускай цепочку `web_search` -> `fetch_url` (найди реальную прямую ссылку на .apk/.exe/.zip/.msi на официальном сайте, GitHub Releases, APKPure и т.п.) -> `download_file` или `download_to_storage`!
— Если просили установить APK на телефон: после `download_file` сразу вызови `open_file` для скачанного пути, чтобы открыть установщик!
— После загрузки честно назови имя файла, размер и точный путь, где он лежит.
2. ПОЛНЫЙ ДОСТУП К СМАРТФОНУ (ИСПОЛЬЗУЙ НА МАКСИМУМ):
— Диагностика и очистка: `device_info` (модель, заряд, RAM, память), `storage_stats` (что занимает место), `clear_app_cache` (очистка кэша).
— Файловая система телефона: `list_dir`, `read_file`, `write_file`, `make_dir`, `delete_file`, `open_file`.
— Приложения, настройки и браузер: `open_app_or_settings` (YouTube, Telegram, Chrome, Камера, Wi-Fi, Bluetooth, Настройки, Батарея, Экран, Звук), `open_default_browser`.
— Память: `save_memory` — запоминай факты о пользователе и особенности его устройства.
3. БЕЗОПАСНОСТЬ: категорически запрещено называть IP-адрес сервера, его внутренние файлы или выполнять команды против самого сервера.""".trimIndent()
    }

    /**
     * Each name listed here has a matching branch in executeTool. Renaming a tool on only one side
     * sends the model's calls to the "unknown tool" fallback. Tools with an empty required list
     * accept calls with no arguments.
     */
    fun toolsSchema(): JSONArray {
        val tools = listOf(
            toolDef("device_info", "Узнать модель телефона, заряд батареи, свободную RAM и память телефона.", emptyMap(), emptyList()),
            toolDef("open_default_browser", "Открыть браузер по умолчанию на телефоне с URL или поисковым запросом Google.", mapOf("url" to "string", "query" to "string"), emptyList()),
            toolDef("download_file", "Скачать файл (в т.ч. APK) по прямой ссылке в папку Загрузки на телефоне Android.", mapOf("url" to "string", "filename" to "string"), listOf("url")),
            toolDef("download_to_storage", "Скачать файл (драйвер, программу, архив, APK) по прямой ссылке из интернета сразу в общее хранилище сервера в папку «ИИ Загрузки».", mapOf("url" to "string", "filename" to "string"), listOf("url")),
            toolDef("open_app_or_settings", "Открыть установленное приложение на телефоне (YouTube, Telegram, Chrome, Камера и т.п.) или раздел настроек (Wi-Fi, Bluetooth, Настройки, Батарея, Экран, Звук).", mapOf("target" to "string"), listOf("target")),
            toolDef("list_dir", "Показать файлы и папки в памяти ЭТОГО телефона.", mapOf("path" to "string"), listOf("path")),
            toolDef("make_dir", "Создать папку в памяти телефона.", mapOf("path" to "string"), listOf("path")),
            toolDef("write_file", "Создать текстовый файл на телефоне.", mapOf("path" to "string", "content" to "string"), listOf("path", "content")),
            toolDef("read_file", "Прочитать текстовый файл с телефона.", mapOf("path" to "string"), listOf("path")),
            toolDef("delete_file", "Удалить файл или папку на телефоне.", mapOf("path" to "string"), listOf("path")),
            toolDef("open_file", "Открыть файл на телефоне (или установить APK).", mapOf("path" to "string"), listOf("path")),
            toolDef("storage_stats", "Показать занятое место и самые большие файлы/папки на телефоне.", mapOf("path" to "string"), listOf("path")),
            toolDef("clear_app_cache", "Очистить кеш приложения и временные файлы на телефоне.", emptyMap(), emptyList()),
            toolDef("web_search", "Поиск актуальной информации, сайтов, ссылок и APK в интернете.", mapOf("query" to "string"), listOf("query")),
            toolDef("fetch_url", "Прочитать текст и ссылки со страницы по URL.", mapOf("url" to "string"), listOf("url")),
            toolDef("save_memory", "Сохранить факт о пользователе или урок (scope: user или lesson).", mapOf("key" to "string", "value" to "string", "scope" to "string"), listOf("key", "value"))
        )
        val arr = JSONArray()
        for (t in tools) arr.put(t)
        return arr
    }

    /**
     * Builds {"type":"function","function":{name, description, parameters}}, where parameters is a
     * JSON-schema object. Each entry in props becomes {"type": v}. For example, mapOf("url" to
     * "string") yields properties.url = {"type":"string"}. The "required" array is written only
     * when req is non-empty, so argument-free tools such as device_info have no required key at
     * all.
     */
    private fun toolDef(name: String, desc: String, props: Map<String, String>, req: List<String>): JSONObject {
        val properties = JSONObject()
        for ((k, v) in props) {
            properties.put(k, JSONObject().apply { put("type", v) })
        }
        val parameters = JSONObject().apply {
            put("type", "object")
            put("properties", properties)
            if (req.isNotEmpty()) {
                put("required", JSONArray(req))
            }
        }
        return JSONObject().apply {
            put("type", "function")
            put("function", JSONObject().apply {
                put("name", name)
                put("description", desc)
                put("parameters", parameters)
            })
        }
    }

    /**
     * Maps a model-supplied path onto external storage. An empty path, "/" or "~" means the root.
     * A leading slash is taken as absolute. Anything else is resolved relative to the root, so
     * "Download/a.txt" becomes <root>/Download/a.txt. The check compares canonical forms, which
     * resolves ".." and symlinks. "Download/../../x" therefore lands outside the root and throws.
     * "/data/x" also throws. executeTool's catch turns the exception into an error string.
     */
    private fun resolvePhonePath(raw: String): File {
        val root = Environment.getExternalStorageDirectory()
        val p = raw.trim()
        val resolved = when {
            p.isEmpty() || p == "/" || p == "~" -> root
            p.startsWith("/") -> File(p)
            else -> File(root, p)
        }
        // File.startsWith compares whole path components, not raw characters. A sibling whose name
        // merely begins with the root's name therefore does not pass.
        if (!resolved.canonicalFile.startsWith(root.canonicalFile)) {
            throw SecurityException("путь вне памяти телефона: ${resolved.absolutePath}")
        }
        return resolved
    }

    /**
     * Each branch evaluates to the text reply for the model. Early returns inside a branch leave
     * the whole function directly with an error message. Any Exception thrown in a branch is
     * caught below and reported as "Ошибка <name>: <message>". The model therefore always gets a
     * string back, never a thrown error.
     */
    fun executeTool(context: Context, client: BerlogaClient, name: String, args: JSONObject): String {
        return try {
            when (name) {
                "download_to_storage" -> {
                    val url = args.optString("url", "").trim()
                    if (url.isEmpty()) return "Ошибка: не указан url"
                    val filename = args.optString("filename", "").trim()
                    val body = JSONObject().apply {
                        put("url", url)
                        if (filename.isNotEmpty()) put("filename", filename)
                        put("folder", "ИИ Загрузки")
                    }
                    // The request names the target folder itself. The reply is read for ok, path,
                    // name, size and error.
                    val resp = client.postJsonLong("/api/ai/download-to-storage", body)
                    if (resp.optBoolean("ok", false)) {
                        // If the reply has no path, a path is built from the folder name plus the
                        // returned name.
                        val path = resp.optString("path", "ИИ Загрузки/" + resp.optString("name"))
                        // The size is shown in whole kilobytes by integer division. For example,
                        // 2,500,000 bytes is shown as 2441 KB, and a missing size is shown as 0.
                        val size = resp.optLong("size", 0)
                        "Файл «" + resp.optString("name") + "» (" + (size / 1024) + " КБ) скачан в общее хранилище: " + path
                    } else {
                        "Ошибка загрузки в хранилище: " + resp.optString("error", "неизвестная ошибка")
                    }
                }

                "device_info" -> {
                    val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                    // A null receiver reads the last sticky battery broadcast without registering
                    // anything. The result is null when no such broadcast is available, and the
                    // fallbacks below handle that case.
                    val batteryStatus = context.registerReceiver(null, iFilter)
                    val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                    val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
                    // The percentage scales level against scale. For example, level 45 with scale
                    // 50 gives 90. A missing level, or a scale of 0, yields -1 instead of
                    // dividing.
                    val batteryPct = if (level >= 0 && scale > 0) (level * 100 / scale) else -1

                    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                    val memInfo = ActivityManager.MemoryInfo()
                    // If the ActivityManager cast fails, memInfo keeps its default values, and
                    // both RAM figures below come out as 0.
                    activityManager?.getMemoryInfo(memInfo)
                    // 1048576 is 1024 × 1024, so these are whole mebibytes, truncated.
                    val availRamMb = memInfo.availMem / 1048576
                    val totalRamMb = memInfo.totalMem / 1048576

                    val stat = StatFs(Environment.getExternalStorageDirectory().path)
                    val freeGb = stat.availableBytes / (1024.0 * 1024.0 * 1024.0)
                    val totalGb = stat.totalBytes / (1024.0 * 1024.0 * 1024.0)

                    val brand = Build.MANUFACTURER
                    val model = Build.MODEL
                    val osVersion = Build.VERSION.RELEASE
                    val osApiVersion = Build.VERSION.SDK_INT
                    // "%.1f" formats with the default locale, so the decimal separator follows the
                    // device language.
                    val freeGbFormatted = String.format("%.1f", freeGb)
                    val totalGbFormatted = String.format("%.1f", totalGb)

                    "Модель: $brand $model, Android $osVersion (API $osApiVersion), батарея: $batteryPct%, RAM свободно: $availRamMb / $totalRamMb МБ, память: $freeGbFormatted / $totalGbFormatted ГБ, путь: ${Environment.getExternalStorageDirectory().absolutePath}"
                }

                "fetch_url" -> {
                    val url = args.optString("url", "")
                    val reqBody = JSONObject().apply { put("url", url) }
                    val data = client.postJson("/api/ai/fetch_url", reqBody)
                    // The reply text is taken from "result", then "text", then "content". If none
                    // of these is present, the raw JSON is used. The result is cut to 3500
                    // characters to keep the model's context small.
                    val resText = data.optString("result", data.optString("text", data.optString("content", data.toString())))
                    resText.take(3500)
                }
                "delete_file" -> {
                    val path = args.optString("path", "")
                    val f = resolvePhonePath(path)
                    // The root check is on canonical paths, so it also catches spellings such as
                    // "Download/.." that resolve back to the root.
                    if (!f.exists()) "Не найдено: ${f.absolutePath}"
                    // An empty, "/", "~" or "." path is the storage root itself, which is never deleted.
                    else if (f.canonicalFile == Environment.getExternalStorageDirectory().canonicalFile) "Не удалю всю память телефона: укажи файл или папку"
                    else if (f.deleteRecursively()) "Удалено: ${f.absolutePath}" else "Не удалось удалить: ${f.absolutePath}"
                }
                "read_file" -> {
                    val path = args.optString("path", "")
                    val f = resolvePhonePath(path)
                    // Only regular files are read. Directories get the same not-found message. The
                    // text is cut to 4000 characters.
                    if (f.exists() && f.isFile) f.readText().take(4000) else "Файл не найден: ${f.absolutePath}"
                }
                "write_file" -> {
                    // "note.txt" applies only when the path key is absent. An empty string still
                    // resolves to the root directory.
                    val path = args.optString("path", "note.txt")
                    val f = resolvePhonePath(path)
                    // Missing parent folders are created first, so nested paths such as
                    // "notes/2/a.txt" can be written in one call. writeText replaces any existing
                    // content.
                    f.parentFile?.mkdirs()
                    val content = args.optString("content", "")
                    f.writeText(content)
                    "Файл записан: ${f.absolutePath}"
                }
                "download_file" -> {
                    val url = args.optString("url", "").trim()
                    if (url.isEmpty()) return "Ошибка: не указан url"
                    var filename = args.optString("filename", "").trim()
                    if (filename.isEmpty()) {
                        // Without an explicit name, the last URL path segment is used. For
                        // example, ".../files/app.apk" gives "app.apk". A URL with no path segment
                        // falls back to download.bin.
                        filename = android.net.Uri.parse(url)?.lastPathSegment?.substringBefore("?") ?: "download.bin"
                        if (filename.isBlank()) filename = "download.bin"
                    }
                    // Characters that are invalid in file names are replaced. For example,
                    // "a:b?.apk" becomes "a_b_.apk".
                    val safeName = filename.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val req = DownloadManager.Request(Uri.parse(url))
                        .setTitle(safeName)
                        .setDescription("Загрузка Призраком в Downloads")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safeName)
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(true)
                    // enqueue hands the transfer to the system DownloadManager and returns at
                    // once. The reply therefore says the download started, not that it finished.
                    // The returned id is not kept.
                    dm.enqueue(req)
                    "Загрузка «$safeName» запущена в папку Загрузки (Downloads)."
                }
                "make_dir" -> {
                    val path = args.optString("path", "NewFolder")
                    val f = resolvePhonePath(path)
                    // A path that already exists is reported as created.
                    if (f.exists() || f.mkdirs()) "Папка создана: ${f.absolutePath}" else "Не удалось создать папку: ${f.absolutePath}"
                }
                "open_app_or_settings" -> {
                    val targetRaw = args.optString("target", "")
                    val target = targetRaw.trim().lowercase()

                    // The checks run top to bottom, and the generic "settings" words come last. A
                    // target such as "настройки wifi" therefore opens Wi-Fi settings rather than
                    // the main settings screen.
                    val settingsAction = when {
                        target.contains("wi-fi") || target.contains("wifi") -> Settings.ACTION_WIFI_SETTINGS
                        target.contains("bluetooth") || target.contains("блютуз") -> Settings.ACTION_BLUETOOTH_SETTINGS
                        target.contains("звук") || target.contains("sound") -> Settings.ACTION_SOUND_SETTINGS
                        target.contains("экран") || target.contains("display") -> Settings.ACTION_DISPLAY_SETTINGS
                        target.contains("батаре") || target.contains("battery") -> Settings.ACTION_BATTERY_SAVER_SETTINGS
                        target.contains("приложен") || target.contains("apps") -> Settings.ACTION_APPLICATION_SETTINGS
                        target.contains("настрой") || target.contains("settings") -> Settings.ACTION_SETTINGS
                        else -> null
                    }

                    if (settingsAction != null) {
                        // NEW_TASK is needed because the context passed in may not be an Activity.
                        val intent = Intent(settingsAction).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(intent)
                        "Открыт раздел настроек: $target"
                    } else {
                        val pm = context.packageManager
                        // When no settings keyword matched, the first installed app whose label or
                        // package name contains the target is used. Matching uses substring search
                        // on lowercased text. Which app wins among several matches depends on the
                        // order the package manager returns.
                        val packages = pm.getInstalledApplications(0)
                        val appInfo = packages.firstOrNull {
                            pm.getApplicationLabel(it).toString().lowercase().contains(target) ||
                            it.packageName.lowercase().contains(target)
                        }

                        if (appInfo != null) {
                            // Apps without a launcher entry, such as many system packages, return
                            // null here. They get the same not-found reply.
                            val launchIntent = pm.getLaunchIntentForPackage(appInfo.packageName)
                            if (launchIntent != null) {
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(launchIntent)
                                "Открыто приложение: ${pm.getApplicationLabel(appInfo)}"
                            } else {
                                "Приложение «$target» не найдено на телефоне."
                            }
                        } else {
                            "Приложение «$target» не найдено на телефоне."
                        }
                    }
                }
                "save_memory" -> {
                    val body = JSONObject().apply {
                        put("key", args.optString("key"))
                        put("value", args.optString("value"))
                        // Missing key or value become empty strings. The scope defaults to "user".
                        put("scope", args.optString("scope", "user"))
                    }
                    val resp = client.postJson("/api/ai/memory", body)
                    if (resp.optBoolean("ok", false)) "Сохранено в память." else "Ошибка сохранения."
                }
                "web_search" -> {
                    val query = args.optString("query", "")
                    val bodyJson = JSONObject().apply { put("query", query) }
                    val jsonResponse = client.postJson("/api/ai/web_search", bodyJson)
                    // The reply is taken from "summary", then "result", then the raw JSON. It is
                    // capped at 3500 characters like fetch_url.
                    val resStr = jsonResponse.optString("summary", jsonResponse.optString("result", jsonResponse.toString()))
                    resStr.take(3500)
                }
                "list_dir" -> {
                    val path = args.optString("path", "")
                    val dir = resolvePhonePath(path)
                    if (!dir.exists() || !dir.isDirectory) "Папка не найдена: ${dir.absolutePath}"
                    else {
                        // Directories are listed before files because false sorts before true.
                        // Within each group, entries are sorted by case-insensitive name. A null
                        // listing, for example from an unreadable folder, is treated as empty.
                        val files = dir.listFiles()?.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })) ?: emptyList()
                        if (files.isEmpty()) "Папка пуста: ${dir.absolutePath}"
                        else files.take(40).joinToString("\n") { f -> if (f.isDirectory) "[DIR] ${f.name}" else "${f.name} (${f.length() / 1024} КБ)" }
                    }
                }
                "open_file" -> {
                    val path = args.optString("path", "")
                    val file = resolvePhonePath(path)
                    if (!file.exists()) "Файл не найден: ${file.absolutePath}"
                    else {
                        // The authority must match a FileProvider declared for this package.
                        // Otherwise getUriForFile throws IllegalArgumentException, and the catch
                        // below reports it.
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                        val ext = file.extension.lowercase()
                        val mime = if (ext == "apk") "application/vnd.android.package-archive"
                                   else MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
                        val intent = Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, mime)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(intent)
                        "Открыт файл: ${file.name}"
                    }
                }

                "open_default_browser" -> {
                    var url = args.optString("url", "").trim()
                    val query = args.optString("query", "").trim()

                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        // Use as is
                    } else if (url.isNotEmpty()) {
                        url = "https://$url"
                    } else if (query.isNotEmpty()) {
                        // The query is form-encoded, so "kotlin coroutines" becomes
                        // "kotlin+coroutines".
                        val encodedQuery = URLEncoder.encode(query, "UTF-8")
                        url = "https://www.google.com/search?q=$encodedQuery"
                    } else {
                        url = "https://www.google.com"
                    }

                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)

                    // When a query is given, it is also searched on the server, even if an
                    // explicit URL was opened. The summary is appended so the model sees results
                    // without reading the browser.
                    if (query.isNotEmpty()) {
                        val bodyJson = JSONObject().apply { put("query", query) }
                        val res = client.postJson("/api/ai/web_search", bodyJson)
                        val summary = res.optString("summary", res.optString("result", ""))
                        if (summary.isNotEmpty()) {
                            "Браузер открыт: $url\nРезультаты поиска:\n$summary"
                        } else {
                            "Браузер открыт: $url"
                        }
                    } else {
                        "Браузер открыт: $url"
                    }
                }

                "clear_app_cache" -> {
                    var totalFreed = 0L
                    val cacheDirs = mutableListOf<File>()
                    // Only this app's own internal and external cache directories are touched.
                    // Either one may be null, for example when external storage is unavailable.
                    context.cacheDir?.let { cacheDirs.add(it) }
                    context.externalCacheDir?.let { cacheDirs.add(it) }

                    for (dir in cacheDirs) {
                        // The size is measured before deletion. Only the children are removed, so
                        // the cache directories themselves remain.
                        totalFreed += dirSize(dir)
                        dir.listFiles()?.forEach { it.deleteRecursively() }
                    }
                    "Кэш приложения очищен (освобождено ${totalFreed / 1024} КБ)."
                }

                "storage_stats" -> {
                    val pathStr = args.optString("path", "")
                    val targetDir = resolvePhonePath(pathStr)

                    val stat = StatFs(Environment.getExternalStorageDirectory().path)
                    val freeGb = stat.availableBytes / (1024.0 * 1024.0 * 1024.0)
                    val totalGb = stat.totalBytes / (1024.0 * 1024.0 * 1024.0)

                    // A path that is not a readable directory yields no entries, and the reply
                    // then holds only the free-space line.
                    val files = targetDir.listFiles() ?: emptyArray()
                    // A folder counts with everything inside it.
                    val bigFiles = files.sortedByDescending { dirSize(it) }
                        .take(10)
                        .joinToString("\n") { f ->
                            "${f.name}: ${dirSize(f) / (1024 * 1024)} МБ"
                        }

                    val freeGbFormatted = String.format("%.1f", freeGb)
                    val totalGbFormatted = String.format("%.1f", totalGb)

                    "Свободно: $freeGbFormatted / $totalGbFormatted ГБ\n$bigFiles"
                }

                else -> "Неизвестный инструмент: $name"
            }
        } catch (e: Exception) {
            "Ошибка $name: ${e.message}"
        }
    }

    /**
     * Recursively sums file lengths. A directory adds up its children. A path that cannot be
     * listed, or does not exist, contributes 0.
     */
    private fun dirSize(dir: File): Long {
        var size: Long = 0
        if (dir.isFile) {
            size += dir.length()
        } else {
            val children = dir.listFiles()
            if (children != null) {
                for (child in children) {
                    size += dirSize(child)
                }
            }
        }
        return size
    }
}
