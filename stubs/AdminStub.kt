/*
 * Stub server part: profile changes (nickname, password, faction), admin users, the PC device
 * registry, telemetry with real figures of this JVM process and a log of what this part did.
 * Plain stand-ins, which say so in their replies: PC reboot/shutdown and server service actions
 * (they only command other machines, and there are none here). GPU, VRAM, the voice counts and the
 * service flags stay empty: this process has no GPU, no voice rooms of its own and none of those
 * services.
 *
 * HTTP (JSON {ok, error} on failure; admin routes answer 403 to other roles):
 *   POST /api/profile/nickname {nickname}      POST /api/profile/password {oldPassword, newPassword}
 *   POST /api/profile/faction {factionId} -> {ok, faction{id,name,icon}}
 *   GET  /api/admin/users -> {users:[{username,nickname,role,xp}]}
 *   POST /api/admin/users {username, password}  create
 *   POST /api/admin/users/<username> {nickname, role, password}  edit (blank password: unchanged)
 *   DELETE /api/admin/users/<username>          not oneself
 *   POST /api/devices/register {pcName, ip, mac}  a PC agent registers its machine (any user)
 *   GET  /api/admin/devices -> {devices:[{clientId,pcName,ip,mac,username,online}]}: online while
 *        the owner has a /ws connection whose device is the PC's name
 *   POST /api/admin/pc {clientId, ip, action: reboot|shutdown} -> {ok, message}   stand-in
 *   POST /api/admin/service {service, action} -> {ok, message}                    stand-in
 *   GET  /api/admin/telemetry -> ServerTelemetry fields
 */
package stubs

import java.lang.management.ManagementFactory
import java.net.NetworkInterface
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

private class StubDevice(val owner: String, val pcName: String, val ip: String, val mac: String)

private val SERVICES = listOf("ollama", "ollama_proxy", "singbox", "ciadpi", "warp", "turn")

internal fun StubServer.installAdmin() {
    val devices = LinkedHashMap<String, StubDevice>()
    val lines = ArrayDeque<String>()
    fun log(who: String, text: String) = synchronized(lines) {
        lines.addLast("${SimpleDateFormat("HH:mm:ss").format(Date())} $who: $text")
        if (lines.size > 200) lines.removeFirst()
    }
    fun user(c: StubCall, block: (StubUser) -> MockResponse) = c.user?.let { synchronized(this) { block(it) } } ?: error(401, "Не авторизован")
    fun admin(c: StubCall, block: (StubUser) -> MockResponse) =
        user(c) { if (it.role == "admin") block(it) else error(403, "Только для администратора") }
    fun clientOf(d: StubDevice) = clients.firstOrNull { it.user.username == d.owner && it.device == d.pcName }
    log("server", "стенд запущен")

    route("POST", "/api/profile/nickname") { c ->
        val nick = c.json().optString("nickname").trim()
        user(c) { u ->
            if (nick.isEmpty() || nick.length > 32) error(400, "Позывной: от 1 до 32 символов")
            else { log(u.username, "позывной ${u.nickname} → $nick"); u.nickname = nick; ok() }
        }
    }
    route("POST", "/api/profile/password") { c ->
        val b = c.json()
        user(c) { u ->
            when {
                b.optString("oldPassword") != u.password -> error(400, "Неверный старый пароль")
                b.optString("newPassword").length < 4 -> error(400, "Пароль короче 4 символов")
                else -> { u.password = b.optString("newPassword"); log(u.username, "сменил пароль"); ok() }
            }
        }
    }
    route("POST", "/api/profile/faction") { c ->
        val f = faction(c.json().optString("factionId"))
        user(c) { u ->
            if (f == null) error(400, "Нет такой группировки")
            else {
                u.factionId = f.id
                log(u.username, "группировка ${f.name}")
                json(JSONObject().put("ok", true).put("faction", JSONObject().put("id", f.id).put("name", f.name).put("icon", f.icon)))
            }
        }
    }

    route("GET", "/api/admin/users") { c ->
        admin(c) {
            json(JSONObject().put("users", JSONArray().apply {
                users.values.forEach { put(JSONObject().put("username", it.username).put("nickname", it.nickname).put("role", it.role).put("xp", it.xp)) }
            }))
        }
    }
    route("POST", "/api/admin/users") { c ->
        val b = c.json()
        val name = b.optString("username").trim()
        admin(c) { a ->
            when {
                !name.matches(Regex("[A-Za-z0-9_.-]{2,32}")) -> error(400, "Логин: 2–32 латинских буквы, цифры, _ . -")
                b.optString("password").length < 4 -> error(400, "Пароль короче 4 символов")
                users.containsKey(name) -> error(409, "Пользователь $name уже есть")
                else -> {
                    addUser(StubUser(name, b.optString("password"), name, "user", 0, "Новичок", "/ranks/novice.png", "loner"))
                    log(a.username, "создал $name")
                    ok()
                }
            }
        }
    }
    route("POST", "/api/admin/users/*") { c ->
        val b = c.json()
        val name = URLDecoder.decode(c.path.substringAfterLast('/'), "UTF-8")
        admin(c) { a ->
            val u = users[name]
            val pass = b.optString("password")
            when {
                u == null -> error(404, "Нет пользователя $name")
                b.optString("nickname").isBlank() -> error(400, "Пустой позывной")
                b.optString("role") !in listOf("user", "admin") -> error(400, "Роль: user или admin")
                pass.isNotEmpty() && pass.length < 4 -> error(400, "Пароль короче 4 символов")
                else -> {
                    u.nickname = b.optString("nickname").trim()
                    u.role = b.optString("role")
                    if (pass.isNotEmpty()) u.password = pass
                    log(a.username, "изменил $name (${u.role})")
                    ok()
                }
            }
        }
    }
    route("DELETE", "/api/admin/users/*") { c ->
        val name = URLDecoder.decode(c.path.substringAfterLast('/'), "UTF-8")
        admin(c) { a ->
            when {
                name == a.username -> error(400, "Себя удалить нельзя")
                users.remove(name) == null -> error(404, "Нет пользователя $name")
                else -> { log(a.username, "удалил $name"); ok() }
            }
        }
    }

    route("POST", "/api/devices/register") { c ->
        val b = c.json()
        val mac = b.optString("mac").uppercase()
        user(c) { u ->
            if (b.optString("pcName").isBlank() || mac.isBlank()) error(400, "Нужны pcName и mac")
            else {
                devices[mac] = StubDevice(u.username, b.optString("pcName"), b.optString("ip"), mac)
                log(u.username, "ПК ${b.optString("pcName")} ($mac)")
                ok()
            }
        }
    }
    route("GET", "/api/admin/devices") { c ->
        admin(c) {
            json(JSONObject().put("devices", JSONArray().apply {
                devices.values.forEach { d ->
                    val cl = clientOf(d)
                    put(JSONObject().put("clientId", cl?.id ?: "").put("pcName", d.pcName).put("ip", d.ip).put("mac", d.mac)
                        .put("username", d.owner).put("online", cl != null))
                }
            }))
        }
    }
    route("POST", "/api/admin/pc") { c ->
        val b = c.json()
        val action = b.optString("action")
        admin(c) { a ->
            val d = devices.values.firstOrNull { clientOf(it)?.id == b.optString("clientId") || it.ip == b.optString("ip") }
            when {
                action !in listOf("reboot", "shutdown") -> error(400, "Неизвестное действие $action")
                d == null -> error(404, "Нет такого ПК")
                clientOf(d) == null -> error(409, "ПК ${d.pcName} не в сети")
                else -> {
                    log(a.username, "$action ${d.pcName} (стенд)")
                    json(JSONObject().put("ok", true).put("message", "Стенд: «$action» для ${d.pcName} принят, но агента ПК здесь нет, машина не тронута"))
                }
            }
        }
    }
    route("POST", "/api/admin/service") { c ->
        val b = c.json()
        val svc = b.optString("service")
        admin(c) { a ->
            if (svc !in SERVICES) error(400, "Нет службы $svc")
            else {
                log(a.username, "${b.optString("action")} $svc (стенд)")
                json(JSONObject().put("ok", true).put("message", "Стенд: службы $svc здесь нет, «${b.optString("action")}» не выполнен"))
            }
        }
    }

    route("GET", "/api/admin/telemetry") { c ->
        admin(c) {
            val rt = Runtime.getRuntime()
            val cpu = (ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean)?.processCpuLoad ?: 0.0
            val stored = storageRoot.walk().filter { it.isFile }.sumOf { it.length() }
            val mac = runCatching {
                NetworkInterface.getNetworkInterfaces().asSequence().filter { !it.isLoopback }.mapNotNull { it.hardwareAddress }
                    .firstOrNull { it.size == 6 }?.joinToString(":") { "%02X".format(it) }
            }.getOrNull() ?: ""
            json(JSONObject().put("uptimeSec", ManagementFactory.getRuntimeMXBean().uptime / 1000).put("onlineClients", clients.size)
                .put("cpuPct", (cpu.coerceAtLeast(0.0) * 100).toInt())
                .put("ramUsedGb", (rt.totalMemory() - rt.freeMemory()) / 1e9).put("ramTotalGb", rt.maxMemory() / 1e9)
                .put("storageUsedGb", stored / 1e9).put("storageQuotaGb", 100.0).put("serverMac", mac)
                .put("logsText", synchronized(lines) { lines.joinToString("\n") }))
        }
    }
}
