/*
 * Profile, top list and administration through the Bento profile and admin panes against the stub:
 * the account card, the top list, admin users, PC devices with Wake-on-LAN (to a loopback UDP
 * listener only), telemetry with logs and a service action, and the rules they rest on.
 */
package com.brariza.compose

import com.brariza.compose.network.BerlogaClient
import com.brariza.compose.ui.wolTargets
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Each test signs in through AppTest's form against a fresh stub server, on a 411dp wide and
 * 1600dp tall configuration set for the whole class, and then drives the profile or admin panes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class AdminTest : AppTest() {

    /**
     * Waits until the view model's toast holds text as a substring, so a longer message still
     * matches; a null toast counts as not yet shown.
     */
    private fun toast(text: String) = UiDriver.waitUntil("toast \"$text\"") { vm.toastMsg.value?.contains(text) == true }

    /** A loopback UDP listener the Wake-on-LAN setting points at. */
    private fun wolListener() = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).apply {
        // Without a timeout, receive() would block the test forever if no packet came; after 5000
        // ms it throws SocketTimeoutException instead.
        soTimeout = 5000
        // The socket is bound to port 0, so the system picks a free port; localPort is read only
        // after binding, and the Wake-on-LAN targets are set to that loopback host and port.
        wolTargets = listOf("127.0.0.1") to listOf(localPort)
    }

    @Test
    fun accountCardChangesNicknamePasswordAndFaction() {
        login("ann", "anomaly")
        UiDriver.click("ПРОФИЛЬ")
        UiDriver.type("Позывной", "Аннушка")
        UiDriver.click("Сохранить")
        // The nickname is checked twice: in the app's session first, then in the stub's user
        // record, so both the UI state and the server were updated.
        UiDriver.waitUntil("nickname") { vm.session.value.nickname == "Аннушка" }
        assertEquals("Аннушка", server.users["ann"]!!.nickname)

        UiDriver.type("Старый пароль", "anomaly")
        UiDriver.type("Новый пароль", "zona42")
        UiDriver.click("Сменить пароль")
        toast("Пароль изменён")
        assertEquals("zona42", server.users["ann"]!!.password)

        UiDriver.click("Свобода")
        UiDriver.waitUntil("faction") { vm.session.value.factionId == "freedom" }
        assertEquals("Свобода", vm.session.value.factionName)
        assertEquals("/chevrons/freedom.png", vm.session.value.factionIcon)
        // The new nickname must also be in the session_cache preference, so the changed session is
        // kept on the device, not only in memory.
        assertTrue(vm.prefs.getString("session_cache", "")!!.contains("Аннушка"))
    }

    @Test
    fun topListShowsStalkersByXpWithTheOnlineMark() {
        login()
        UiDriver.click("ПРОФИЛЬ")
        UiDriver.waitFor("Стрелок ●")
        // The default login is strelok, the only one online here, so the "●" mark goes on Стрелок;
        // the order strelok then ann is the top list's order by XP.
        assertEquals(listOf("strelok", "ann"), vm.topStalkers.map { it.username })
        assertTrue(UiDriver.shows("150 XP") && UiDriver.shows("Новичок • Долг"))
    }

    @Test
    fun adminCreatesEditsAndDeletesAUser() {
        login()
        UiDriver.click("ADMIN")
        // The stub starts with two users, strelok and ann, so the count reads 2.
        UiDriver.waitFor("Пользователи (2)")
        // The admin is signed in as strelok, and the test expects no delete control on that row.
        assertFalse(UiDriver.shows("Удалить strelok"))
        UiDriver.type("Юзер", "bob")
        UiDriver.type("Пароль", "bobpass")
        UiDriver.click("+")
        UiDriver.waitFor("bob (@bob) [user]")

        UiDriver.click("Изменить bob")
        UiDriver.type("Позывной", "Боб")
        UiDriver.click("Админ")
        UiDriver.click("Сохранить")
        UiDriver.waitFor("Боб (@bob) [admin]")
        // The role change is checked on the stub's record, not only in the row text.
        assertEquals("admin", server.users["bob"]!!.role)

        UiDriver.click("Удалить bob")
        toast("Удалён: bob")
        UiDriver.waitUntil("row gone") { !UiDriver.shows("@bob") }
        assertFalse(server.users.containsKey("bob"))
    }

    @Test
    fun devicesAreListedWokenRebootedAndShutDown() {
        login()
        // Ann's PC agent: online over /ws with its name, registered with its MAC.
        val agent = BerlogaClient(activity)
        agent.authToken = server.issueToken("ann")
        agent.connectMainWs("DESKTOP-ANN", "uid-pc", {}, {}, {})
        // The device must be in the server's client list before the admin pane opens, so the row
        // is checked for the online mark and the device name sent over /ws.
        UiDriver.waitUntil("agent online") { server.clients.any { it.device == "DESKTOP-ANN" } }
        agent.postJson("/api/devices/register", JSONObject().put("pcName", "DESKTOP-ANN").put("ip", "127.0.0.1").put("mac", "0a:1b:2c:3d:4e:5f"))
        UiDriver.click("ADMIN")
        UiDriver.waitFor("🟢 DESKTOP-ANN")
        assertTrue(UiDriver.shows("Устройства ПК (1)"))

        // The listener is opened and pointed to before the click, so the packet is not lost; use
        // closes the socket even when an assertion fails.
        wolListener().use { sock ->
            UiDriver.click("Разбудить")
            val p = DatagramPacket(ByteArray(200), 200)
            sock.receive(p)
            val mac = byteArrayOf(0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f)
            // A magic packet is 6 bytes of 0xFF followed by the MAC 16 times, so 6 + 16 × 6 = 102
            // bytes; copyOf(p.length) trims the 200-byte buffer to what was received.
            assertArrayEquals(ByteArray(6) { -1 } + (1..16).flatMap { mac.toList() }, p.data.copyOf(p.length))
        }
        UiDriver.waitFor("Magic Packet отправлен")

        UiDriver.click("Перезагрузить")
        toast("«reboot» для DESKTOP-ANN")
        UiDriver.click("Выключить")
        toast("«shutdown» для DESKTOP-ANN")
        // Closes the agent's own client so that it does not outlive the test.
        agent.closeAll()
    }

    @Test
    fun telemetryCardShowsFiguresLogsAndAServiceAction() {
        login()
        UiDriver.click("ADMIN")
        UiDriver.waitFor("Клиентов: 1")
        val t = vm.telemetry.value!!
        // The stub reports live figures, so uptime and both RAM values must be above zero.
        assertTrue(t.uptimeSec > 0 && t.ramTotalGb > 0 && t.ramUsedGb > 0)
        UiDriver.click("Показать логи сервера")
        UiDriver.waitFor("стенд запущен")
        UiDriver.click("Ollama ↻")
        toast("Стенд: службы ollama здесь нет")
        // adminBusy must be cleared again once the service action has answered, even though the
        // stub refuses the action.
        assertFalse(vm.adminBusy.value)
        // The reloaded card keeps its logs open and shows the action.
        vm.loadAdminPanel()
        UiDriver.waitFor("restart ollama (стенд)")
    }

    @Test
    fun aNonAdminSeesNoAdminPartAndTheServerRefusesIt() {
        login("ann", "anomaly")
        UiDriver.waitFor("ПРОФИЛЬ")
        assertFalse(UiDriver.shows("ADMIN"))
        UiDriver.click("ПРОФИЛЬ")
        UiDriver.waitFor("Сменить пароль")
        assertFalse(UiDriver.shows("Создать пользователя") || UiDriver.shows("Устройства ПК"))
        // The client puts the HTTP status into the JSON it returns as _httpCode, and optInt gives
        // 0 if that key is missing, so the 403 proves that the server refused the call.
        assertEquals(403, vm.client.getJson("/api/admin/users").optInt("_httpCode"))
    }

    @Test
    fun aMalformedMacIsReportedAndNothingIsSent() {
        login()
        wolListener().use { sock ->
            sock.soTimeout = 500
            // One MAC has only three octets and the other has a non-hex octet "zz"; both must be
            // rejected before anything is sent.
            for (mac in listOf("0a:1b:2c", "0a:1b:2c:3d:4e:zz")) {
                vm.sendWol(mac)
                assertEquals("Некорректный MAC: $mac", vm.wolStatus.value)
                // A received packet throws an AssertionError, which the SocketTimeoutException
                // catch does not swallow; only a timeout counts as a pass.
                try { sock.receive(DatagramPacket(ByteArray(200), 200)); throw AssertionError("packet sent for $mac") }
                catch (_: SocketTimeoutException) {}
            }
        }
    }

    @Test
    fun aWrongOldPasswordIsRefusedAndAShortNewOneIsCaughtLocally() {
        login("ann", "anomaly")
        UiDriver.click("ПРОФИЛЬ")
        UiDriver.type("Старый пароль", "anomaly")
        UiDriver.type("Новый пароль", "abc")
        UiDriver.click("Сменить пароль")
        // The three-letter password is caught locally: the message is asserted at once, without
        // waiting for a server reply.
        assertTrue(UiDriver.shows("Новый пароль: от 4 символов"))

        UiDriver.type("Старый пароль", "wrong")
        UiDriver.type("Новый пароль", "zona42")
        UiDriver.click("Сменить пароль")
        toast("Неверный старый пароль")
        // After the wrong old password, the stub still holds the original password.
        assertEquals("anomaly", server.users["ann"]!!.password)
    }
}
