/*
 * Stub server part: the app update file. GET /api/app/version tells its modification time and size
 * (the time decides whether the app offers it), /api/app/download serves it. It starts dated at the
 * running build, so nothing is offered until a test or an operator drops a newer file in.
 */
package stubs

import com.brariza.compose.BuildConfig
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject

/** The APK the server offers; its lastModified is the version's mtime. */
val StubServer.updateFile: File get() = File(dir, "update/BEERLOGA_KPK.apk")

internal fun StubServer.installUpdate() {
    updateFile.parentFile?.mkdirs()
    updateFile.writeBytes(ByteArray(4096) { (it % 251).toByte() })
    updateFile.setLastModified(BuildConfig.BUILD_TIME_MS)
    route("GET", "/api/app/version") {
        json(JSONObject().put("version", "5.0.0").put("mtime", updateFile.lastModified()).put("size", updateFile.length()))
    }
    route("HEAD", "/api/app/download") { MockResponse().setHeader("Content-Length", updateFile.length()) }
    route("GET", "/api/app/download") {
        if (!updateFile.exists()) error(404, "Нет файла обновления")
        else MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(updateFile.readBytes()))
    }
}
