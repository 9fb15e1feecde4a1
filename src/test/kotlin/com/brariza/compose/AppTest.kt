/*
 * Test helper: a Robolectric test against the stub server. Each test gets a fresh server, the
 * client pointed at it, and helpers to start MainActivity and log in through the form.
 */
package com.brariza.compose

import androidx.lifecycle.ViewModelProvider
import com.brariza.compose.network.BerlogaClient
import com.brariza.compose.ui.BerlogaViewModel
import org.junit.After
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

    /** Starts the app and logs in through the form; returns when the socket is up. */
    fun login(user: String = "strelok", password: String = "zona2026"): MainActivity {
        start()
        UiDriver.type("Логин", user)
        UiDriver.type("Пароль", password)
        UiDriver.click("Войти")
        UiDriver.waitUntil("login and socket") { vm.isLoggedIn.value && vm.wsConnected.value && vm.myClientId.value.isNotEmpty() }
        return activity
    }
}
