/*
 * Tests of the assistant: questions from the AI tab, tool calls on the phone and the server, voice
 * input from the host's speech recognizer, the status line and the search and image commands, then
 * the rules they rest on: the stream's lines, HTTP errors and the phone paths of AndroidAiTools.
 */
package com.brariza.compose

import android.app.Activity
import android.content.Intent
import android.os.BatteryManager
import android.os.Environment
import android.speech.RecognizerIntent
import com.brariza.compose.ai.AndroidAiTools
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiTest : AppTest() {

    /** Logs in and opens the Bento AI module from the home's pill, which loads the status line. */
    private fun openAi() {
        login()
        UiDriver.click("Призрак ИИ")
        // The status line comes from the stub and appears only after the AI module has loaded it,
        // so it also tells the test that the module is open.
        UiDriver.waitFor("Призрак на связи · стенд-ин без модели")
    }

    /**
     * The last message is the assistant's reply, which follows the user's question.
     */
    private fun reply() = vm.aiMessages.last()

    /**
     * Both flags are awaited, so the reply text is final by the time the test reads it.
     */
    private fun waitDone() = UiDriver.waitUntil("the reply") { !vm.aiBusy.value && !reply().isStreaming }

    @Test
    fun aQuestionGetsAStreamedReply() {
        openAi()
        UiDriver.type("Спросить Призрака", "Где тут ближайшая аномалия?")
        UiDriver.click("Отправить")
        UiDriver.waitFor("Ты спросил: «Где тут ближайшая аномалия?»")
        waitDone()
        // Exactly two messages: the user's question and one streamed reply, with no extra status
        // or tool messages kept.
        assertEquals(2, vm.aiMessages.size)
        assertTrue(vm.aiMessages[0].isUser)
        // The stand-in sends a word per line: the reply is the lines joined.
        assertEquals("Я стенд-ин Призрака, модели здесь нет. Ты спросил: «Где тут ближайшая аномалия?»", reply().text)
    }

    @Test
    fun toolCallsRunOnThePhoneAndTheServerAndTheAnswerUsesThem() {
        // A sticky battery broadcast with level 77 out of scale 100 gives the 77% that the phone's
        // battery tool reports below.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 77).putExtra(BatteryManager.EXTRA_SCALE, 100))
        openAi()
        // The file is held back until the status line of the running tool has been seen.
        val gate = CountDownLatch(1)
        // The route blocks for up to 10 seconds until the gate opens, so the download is still
        // running while the status line is checked.
        server.route("GET", "/files/report.txt") { gate.await(10, TimeUnit.SECONDS); MockResponse().setBody("Выброс в 18:00") }
        vm.sendAiPrompt("Проверь телефон и скачай ${server.url}/files/report.txt в хранилище")
        UiDriver.waitFor("⚙️ Выполняю: download_to_storage...")
        gate.countDown()
        waitDone()
        val text = reply().text
        assertTrue(text, text.startsWith("Готово. Модель: "))
        assertTrue(text, text.contains("батарея: 77%"))
        assertTrue(text, text.contains("скачан в общее хранилище: ИИ Загрузки/report.txt"))
        // The tool saved the file to the stub's storage under "ИИ Загрузки", with the body the
        // route served.
        assertEquals("Выброс в 18:00", File(server.storageRoot, "ИИ Загрузки/report.txt").readText())
    }

    @Test
    fun phoneToolsNamedInTheQuestionWriteAFileAndReadItBack() {
        openAi()
        UiDriver.type("Спросить Призрака", """write_file {"path":"Download/заметка.txt","content":"Схрон у АТП"}""")
        UiDriver.click("Отправить")
        waitDone()
        // The relative path is resolved against the device's external storage.
        assertEquals("Схрон у АТП", File(Environment.getExternalStorageDirectory(), "Download/заметка.txt").readText())
        UiDriver.type("Спросить Призрака", """read_file {"path":"Download/заметка.txt"}""")
        UiDriver.click("Отправить")
        UiDriver.waitFor("Готово. Схрон у АТП")
    }

    @Test
    fun voiceInputIsSentAsAPrompt() {
        openAi()
        UiDriver.click("Голосовой ввод")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
        // The recognizer returns two candidates, and only the first one becomes the prompt.
        val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("сколько до Припяти", "сколько допре"))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        UiDriver.waitFor("Ты спросил: «сколько до Припяти»")
        assertEquals("сколько до Припяти", vm.aiMessages[0].text)
    }

    @Test
    fun searchAndImageCommandsGoStraightToTheServer() {
        openAi()
        File(server.storageRoot, "карта_выброса.txt").writeText("x")
        vm.sendAiPrompt("/поиск выброса")
        UiDriver.waitFor("По запросу «выброса» в архиве: карта_выброса.txt")
        // The search command is answered directly, without leaving the assistant marked busy.
        assertFalse(vm.aiBusy.value)
        vm.sendAiPrompt("/мем снорк на дискотеке")
        UiDriver.waitFor("Готово! Картинка: ${server.url}/api/ai/images/")
        // An error reply of the search is shown as it is.
        vm.sendAiPrompt("/поиск")
        UiDriver.waitFor("Пустой запрос")
        // Six messages: three commands, each followed by one reply, the error reply included.
        assertEquals(6, vm.aiMessages.size)
    }

    // ── Rules ────────────────────────────────────────────────────────────────

    @Test
    fun theStreamSkipsBlankBrokenAndNullLinesAndEndsAtDone() {
        openAi()
        val gate = CountDownLatch(1)
        // Holding the chat reply on the gate lets the test see "Думаю..." before any line is
        // streamed.
        server.route("POST", "/api/ai/chat") { c ->
            gate.await(10, TimeUnit.SECONDS)
            // The second request, made after the tool has run, ends with a "tool" message; the
            // route echoes its content back as the final answer.
            val last = c.json().getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }
            // Among the first reply's lines, the blank line, the non-JSON line and the "null"
            // content are skipped, the tool call carries its arguments as a JSON string, and the
            // line after done is not read.
            val lines = if (last.getString("role") == "tool") listOf(JSONObject().put("message", JSONObject().put("content", last.getString("content"))).toString())
            else listOf(
                """{"message":{"content":"Сейчас гляну. "}}""", "", "не json", """{"message":{"content":"null"}}""",
                """{"message":{"tool_calls":[{"function":{"name":"list_dir","arguments":"{\"path\":\"/\"}"}}]}}""",
                """{"done":true}""", """{"message":{"content":"после конца"}}"""
            )
            MockResponse().setBody(lines.joinToString("\n"))
        }
        // The Zona folder gives list_dir on "/" the single entry "[DIR] Zona", which the echoed
        // answer then contains.
        File(Environment.getExternalStorageDirectory(), "Zona").mkdirs()
        vm.sendAiPrompt("что в памяти?")
        UiDriver.waitFor("Думаю...")
        gate.countDown()
        waitDone()
        // Text streamed before a tool call is kept (no status line over it); arguments sent as JSON
        // text are read too.
        assertEquals("Сейчас гляну. [DIR] Zona", reply().text)
    }

    @Test
    fun anHttpErrorOfTheModelIsShownInTheReply() {
        openAi()
        // The chat and the status endpoints both fail with 503: the reply shows the status code,
        // while the status line shows the server's message.
        server.route("POST", "/api/ai/chat") { server.error(503, "Модель грузится") }
        server.route("GET", "/api/ai/status") { server.error(503, "Модель грузится") }
        vm.sendAiPrompt("ау")
        UiDriver.waitFor("⚠️ Ошибка ИИ: HTTP 503")
        waitDone()
        vm.loadAiStatus()
        UiDriver.waitFor("Призрак молчит: Модель грузится")
    }

    @Test
    fun phoneFileToolsStayInsideExternalStorage() {
        // The tools are called directly through AndroidAiTools.executeTool, so the app is started
        // without logging in.
        start()
        val root = Environment.getExternalStorageDirectory()
        fun tool(name: String, vararg args: Pair<String, String>) =
            AndroidAiTools.executeTool(activity, vm.client, name, JSONObject().apply { args.forEach { put(it.first, it.second) } })
        assertEquals("Файл записан: ${File(root, "notes/a.txt").absolutePath}", tool("write_file", "path" to "notes/a.txt", "content" to "бар"))
        // An absolute path inside the storage root is accepted the same as a relative one.
        assertEquals("бар", tool("read_file", "path" to "${root.absolutePath}/notes/a.txt"))
        val outside = File(root.parentFile, "secret.txt").apply { writeText("нельзя") }
        // This folder's path starts with the root's path as plain text but sits outside the root;
        // it must be refused as well.
        val sibling = File(root.path + "-evil").apply { mkdirs() }
        // Two relative escapes with "..", an absolute path beside the root, and the look-alike
        // sibling; each must be refused for reading and for deleting.
        for (p in listOf("../secret.txt", outside.absolutePath, "notes/../../secret.txt", "${sibling.path}/x")) {
            assertTrue(p, tool("read_file", "path" to p).startsWith("Ошибка read_file: путь вне памяти телефона"))
            assertTrue(p, tool("delete_file", "path" to p).startsWith("Ошибка delete_file"))
        }
        // The file outside the root survives every delete attempt.
        assertTrue(outside.exists())
        // The storage root itself, however named, is not deleted.
        for (p in listOf("", "/", "~", root.absolutePath)) assertTrue(p, tool("delete_file", "path" to p).startsWith("Не удалю"))
        // The refused deletes of the root left its contents in place.
        assertTrue(File(root, "notes/a.txt").exists())
        // storage_stats ranks a folder by what it holds.
        File(root, "maps").mkdirs()
        // 3 shl 20 is 3 145 728 bytes, which the report shows as "3 МБ"; the 1 MiB file sits
        // directly in the root, outside any folder.
        File(root, "maps/zone.bin").writeBytes(ByteArray(3 shl 20))
        File(root, "small.bin").writeBytes(ByteArray(1 shl 20))
        // The second line of the report is checked, and it must name maps with its 3 МБ.
        assertEquals("maps: 3 МБ", tool("storage_stats", "path" to "").lines()[1])
    }
}
