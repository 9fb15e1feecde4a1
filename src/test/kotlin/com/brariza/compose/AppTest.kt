/*
 * Test helper: a Robolectric test against the stub server. Each test gets a fresh server, the
 * client pointed at it, and helpers to start MainActivity and log in through the form.
 */
package com.brariza.compose

import androidx.lifecycle.ViewModelProvider
import com.brariza.compose.network.BerlogaClient
import com.brariza.compose.ui.BerlogaViewModel
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import stubs.StubServer

abstract class AppTest {
    lateinit var server: StubServer
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val vm: BerlogaViewModel get() = ViewModelProvider(activity)[BerlogaViewModel::class.java]

    @Before
    fun startServer() {
        server = StubServer().start()
        BerlogaClient.BASE_URL = server.url
        BerlogaClient.WS_BASE = server.wsUrl
        UiDriver.install()
    }

    @After
    fun stopServer() {
        if (::controller.isInitialized) runCatching { controller.pause().stop().destroy() }
        // Compose's main dispatcher must not be left with a dispatch queued when Robolectric
        // clears the looper for the next test, or it never dispatches again.
        UiDriver.idle(500)
        server.close()
    }

    fun start(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        UiDriver.idle()
        return activity
    }

    /** A second user (Аня) on the app's own client: sends /ws messages and keeps all it gets. */
    inner class Peer(user: String = "ann") {
        val got = CopyOnWriteArrayList<JSONObject>()
        val client = BerlogaClient(activity).apply { authToken = server.issueToken(user) }
        init { client.connectMainWs("Pixel", "uid-$user", {}, { got.add(it) }, {}) }
        fun send(type: String, vararg kv: Pair<String, Any>) = client.sendWs(JSONObject(mapOf("type" to type, *kv)))
        fun all(type: String) = got.filter { it.optString("type") == type }
        /** The n-th message of type, waited for. */
        fun await(type: String, n: Int = 1): JSONObject {
            UiDriver.waitUntil(type) { all(type).size >= n }
            return all(type)[n - 1]
        }
        /** The last message of type that cond accepts, waited for. */
        fun waitFor(type: String, cond: (JSONObject) -> Boolean = { true }): JSONObject {
            UiDriver.waitUntil("$type for the peer") { all(type).any(cond) }
            return all(type).last(cond)
        }
    }

    /** Starts the app and sends user and password through the login form. */
    fun submit(user: String, password: String) {
        start()
        UiDriver.type("Логин", user)
        UiDriver.type("Пароль", password)
        UiDriver.click("Войти")
    }

    /** Starts the app and logs in through the form; returns when the socket is up. */
    fun login(user: String = "strelok", password: String = "zona2026"): MainActivity {
        submit(user, password)
        UiDriver.waitUntil("login and socket") { vm.isLoggedIn.value && vm.wsConnected.value && vm.myClientId.value.isNotEmpty() }
        return activity
    }
}
