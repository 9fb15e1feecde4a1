/*
 * Robolectric tests of the login screen with no server behind it. Before each test, both the HTTP
 * and the WebSocket base addresses are pointed at a loopback port that was free a moment ago, so
 * every request fails to connect. The tests check the form's labels, the error shown when the
 * server can't be reached, and that the submit button stays disabled until both fields hold text.
 */
package com.brariza.compose

import com.brariza.compose.network.BerlogaClient
import java.net.ServerSocket
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    @Before
    fun closedServer() {
        // A loopback port nobody listens on.
        val port = ServerSocket(0).use { it.localPort }
        // ServerSocket(0) takes a port the system picks and closes it at once through use, so the
        // port is free but nothing listens on it. Both bases are set, so neither the HTTP calls
        // nor the socket reach a live server.
        BerlogaClient.BASE_URL = "http://127.0.0.1:$port"
        BerlogaClient.WS_BASE = "ws://127.0.0.1:$port"
    }

    @Test
    fun startsWithTheLoginForm() {
        start()
        UiDriver.waitFor("BEERLOGA KPK")
        assertTrue(UiDriver.shows("Логин"))
        assertTrue(UiDriver.shows("Пароль"))
        assertTrue(UiDriver.shows("Войти"))
    }

    @Test
    fun unreachableServerShowsTheError() {
        submit("ann", "secret")
        UiDriver.waitFor("Сервер недоступен: ")
    }

    @Test
    fun emptyFieldsAreRefused() {
        start()
        assertFalse(UiDriver.isEnabled("Войти"))
        UiDriver.type("Логин", "ann")
        assertFalse(UiDriver.isEnabled("Войти"))
        // A login of one space, with the password filled in, still leaves the button off, so
        // whitespace-only input counts as empty.
        UiDriver.type("Логин", " ")
        UiDriver.type("Пароль", "secret")
        assertFalse(UiDriver.isEnabled("Войти"))
        UiDriver.type("Логин", "ann")
        assertTrue(UiDriver.isEnabled("Войти"))
    }
}
