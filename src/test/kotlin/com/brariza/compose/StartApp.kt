/*
 * The start command (README): runs the stub server and MainActivity under Robolectric with real
 * (native) graphics on a phone-sized screen, logs in through the form when berloga.user and
 * berloga.password are given, writes a PNG of the screen to berloga.screenshot
 * (target/screen.png) and prints the texts on it. Its name keeps it out of the test run.
 */
package com.brariza.compose

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp : AppTest() {
    @Test
    fun run() {
        val user = System.getProperty("berloga.user")
        val password = System.getProperty("berloga.password")
        if (user != null && password != null) login(user, password) else start()
        // Images from the server arrive on Coil's threads.
        repeat(20) { UiDriver.idle(100); Thread.sleep(50) }
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File(System.getProperty("berloga.screenshot", "target/screen.png")).absoluteFile
        out.parentFile?.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $out (${bmp.width}x${bmp.height})")
        UiDriver.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
