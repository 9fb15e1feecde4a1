/*
 * Robolectric tests of the signed-in session against the stub server: logging in, a wrong
 * password, restoring a saved session on a fresh start, logging out, counting other online clients
 * and reconnecting after the socket drops. Each test starts through the login helpers and then
 * checks both the screen text and the view model's state.
 */
package com.brariza.compose

import com.brariza.compose.network.BerlogaClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest : AppTest() {

    @Test
    fun loginShowsTheHomeWithTheNickname() {
        login()
        UiDriver.waitFor("Стрелок")
        assertTrue(UiDriver.shows("WS ON"))
        assertEquals("admin", vm.session.value.role)
        assertEquals("/ranks/veteran.svg", vm.session.value.rankIcon)
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        submit("ann", "wrong")
        UiDriver.waitFor("Неверный пароль")
        assertFalse(vm.isLoggedIn.value)
    }

    @Test
    fun savedSessionLogsInAtStartWithoutTheForm() {
        login("ann", "anomaly")
        // Destroying the activity and starting again keeps the preferences, so the stored session
        // must log in before the form is ever drawn.
        controller.pause().stop().destroy()
        // A new start of the app with the same preferences.
        UiDriver.install()
        start()
        assertTrue(vm.isLoggedIn.value)
        assertFalse(UiDriver.shows("Логин"))
        UiDriver.waitFor("Аня")
        UiDriver.waitUntil("socket") { vm.wsConnected.value }
    }

    @Test
    fun logoutReturnsToTheFormAndForgetsTheSession() {
        login("ann", "anomaly")
        vm.logout()
        UiDriver.waitFor("Войти")
        // Logout must remove both the cached session and the token from preferences and empty the
        // client's token, so a later start shows the form.
        assertNull(vm.prefs.getString("session_cache", null))
        assertNull(vm.prefs.getString("token", null))
        assertEquals("", vm.client.authToken)
    }

    @Test
    fun aSecondClientOnlineIsCountedOnTheHome() {
        login()
        // The count leaves out the app's own client: with only that client online, the home shows
        // 0.
        UiDriver.waitFor("0 узл.")
        val other = BerlogaClient(activity)
        // A second client, authorised with a token issued for ann, joins the main socket; closing
        // it brings the count back down.
        other.authToken = server.issueToken("ann")
        other.connectMainWs("Pixel", "uid-2", {}, {}, {})
        UiDriver.waitFor("1 узл.")
        other.closeAll()
        UiDriver.waitFor("0 узл.")
    }

    @Test
    fun aDroppedSocketReconnects() {
        login()
        val firstId = vm.myClientId.value
        server.restart()
        UiDriver.waitFor("WS OFF")
        // A restarted server hands out a new client id, so waiting for a changed id proves a fresh
        // connection rather than a connected flag left over from before.
        UiDriver.waitUntil("reconnect") { vm.wsConnected.value && vm.myClientId.value != firstId }
        UiDriver.waitFor("WS ON")
    }
}
