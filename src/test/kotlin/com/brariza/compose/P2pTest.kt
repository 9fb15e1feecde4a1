/*
 * P2P transfers and remote-control requests against the stub: the app as Стрелок, and Аня as a
 * second client on a raw socket. Picked files come from a content provider, streamed slowly so the
 * upload reports progress; then the rules of the decline path, the progress text and the
 * receiver's status line.
 */
package com.brariza.compose

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class P2pTest : AppTest() {

    /** A picked document read 64 KB per 40 ms, failing halfway when fail is set. */
    class Slow(bytes: ByteArray, private val fail: Boolean = false) : ByteArrayInputStream(bytes) {
        /**
         * Each call sleeps 40 ms and hands out at most 64 KB, so a 1 MiB file takes at least 16
         * reads, about 640 ms, which is long enough for progress lines to appear. With fail set,
         * the first read that starts past half the data throws. For 1 MiB in full 64 KB reads, pos
         * is 512 KB after eight reads, which is not past count / 2, so the ninth read succeeds and
         * the tenth throws.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            Thread.sleep(40)
            if (fail && pos > count / 2) throw IOException("карта памяти извлечена")
            return super.read(b, off, minOf(len, 65536))
        }
    }

    /** Logs in with Аня online and opens the P2P module from the home screen. */
    private fun openP2p(): Peer {
        login()
        // Аня connects only after login, and waiting for her name makes sure the radar lists her
        // before any test clicks her row.
        val ann = Peer()
        UiDriver.click("P2P")
        UiDriver.waitFor("Аня")
        return ann
    }

    /** A document named name (size told when sized) whose stream is in. */
    private fun doc(name: String, size: Int, input: ByteArrayInputStream, sized: Boolean = true): Uri {
        Robolectric.setupContentProvider(StorageTest.PickedDocs::class.java, "picked.docs")
        // Sized documents use the picked.docs authority with the size in the query. The unsized
        // one uses an authority that has no provider set up here.
        val uri = if (sized) Uri.parse("content://picked.docs/$name?size=$size") else Uri.parse("content://elsewhere/$name")
        // Registering on the shadow resolver makes opening this exact uri return input, whatever
        // its authority.
        shadowOf(activity.contentResolver).registerInputStream(uri, input)
        return uri
    }

    /** "+ Файл" at Аня's row, the picker answered with uri; returns the offer she gets. */
    private fun offer(ann: Peer, uri: Uri, n: Int = 1): JSONObject {
        UiDriver.click("+ Файл")
        val sa = shadowOf(activity)
        // The picker intent is taken from the activity's queue of intents started for a result and
        // answered with RESULT_OK and the uri as data. Tests pass n as 2 or 3 when earlier offers
        // in the same test have already reached Аня.
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        return ann.await("p2p_offer", n)
    }

    /**
     * Аня answers over her own socket, quoting the id from the offer she received.
     */
    private fun answer(ann: Peer, offer: JSONObject, accept: Boolean) = ann.send("p2p_answer", "id" to offer.getString("id"), "accept" to accept)

    @Test
    fun aFileSentToAPeerIsUploadedWithProgressAndReachesThem() {
        val ann = openP2p()
        val bytes = Random(1).nextBytes(1 shl 20)
        val o = offer(ann, doc("map.bin", bytes.size, Slow(bytes)))
        // The offer carries the name, the byte count as text (1048576 here), the sender's nickname
        // and the app's own client id.
        assertEquals(listOf("map.bin", "${bytes.size}", "Стрелок", vm.myClientId.value),
            listOf("fileName", "fileSize", "fromName", "fromId").map { o.getString(it) })
        UiDriver.waitFor("📨 «map.bin» → Аня: ждём ответа…")
        answer(ann, o, true)
        UiDriver.waitFor("⬆️ Отправка: ")
        // assertTrue takes the status as its message, so a failed match prints the actual line.
        // The pattern needs a percentage, the megabytes sent out of 1.0 and a speed with two
        // decimals, with either decimal separator allowed.
        assertTrue(vm.p2pStatus.value, Regex("⬆️ Отправка: \\d+% \\(\\d[.,]\\d / 1[.,]0 МБ\\) • \\d+[.,]\\d\\d МБ/с").matches(vm.p2pStatus.value))
        assertTrue(UiDriver.shows("⬆️ map.bin"))
        UiDriver.waitFor("✅ Файл передан получателю!")
        assertFalse(vm.transferProgress.value.active)
        // The download url comes from the ready message sent to Аня, and her own client fetches
        // it, so the compared bytes went through the server.
        val url = ann.await("p2p_ready").getString("url")
        assertTrue(url.startsWith("/api/transfer/download"))
        val got = File(activity.cacheDir, "got.bin")
        assertTrue(ann.client.downloadToFile(server.url + url, got))
        assertArrayEquals(bytes, got.readBytes())
    }

    @Test
    fun anOfferIsAcceptedAndDownloadedOrDeclinedWithTheReceiversStatusLine() {
        val ann = openP2p()
        val bytes = Random(2).nextBytes(600_000)
        // Аня offers straight to the app's client id. 600000 bytes are expected to show as 585 KB:
        // 600000 / 1024 = 585.9, and the shown figure drops the fraction.
        ann.send("p2p_offer", "id" to "t1", "to" to vm.myClientId.value, "fileName" to "отчёт.pdf", "fileSize" to bytes.size)
        UiDriver.waitFor("Сталкер Аня передаёт «отчёт.pdf» (585 КБ).")
        UiDriver.click("Принять")
        assertEquals("t1", ann.await("p2p_accepted").getString("id"))
        UiDriver.waitFor("⏳ Ждём «отчёт.pdf» от Аня…")
        // Аня uploads the way a sender would after the accept, so the ready line must come from
        // the server's side.
        assertTrue(ann.client.uploadTransfer("t1", bytes).optBoolean("ok"))
        UiDriver.waitFor("Файл «отчёт.pdf» готов к скачиванию.")
        assertEquals("📥 «отчёт.pdf» готов к скачиванию", vm.p2pStatus.value)
        UiDriver.click("Скачать")
        // String.format with the default locale builds the expected 0.6. 600000 bytes give 0.6 at
        // one decimal whether a megabyte is taken as 10^6 or 2^20 bytes.
        UiDriver.waitFor(String.format("✅ Получен «отчёт.pdf» (%.1f МБ)", 0.6))
        assertArrayEquals(bytes, File(vm.downloadsDir(), "отчёт.pdf").readBytes())

        // A second offer in the same session checks the decline path: Аня learns who declined, and
        // the pending offer is cleared.
        ann.send("p2p_offer", "id" to "t2", "to" to vm.myClientId.value, "fileName" to "вирус.apk", "fileSize" to 10)
        UiDriver.click("Отклонить")
        assertEquals("Стрелок", ann.await("p2p_declined").getString("by"))
        UiDriver.waitFor("🚫 «вирус.apk» от Аня отклонён")
        assertEquals(null, vm.pendingOffer.value)
    }

    @Test
    fun aDeclinedOfferIsToldToTheSender() {
        val ann = openP2p()
        // Аня declines at once, so no upload starts, and the sender's toast repeats the decline
        // line.
        answer(ann, offer(ann, doc("a.txt", 3, ByteArrayInputStream("abc".toByteArray()))), false)
        UiDriver.waitFor("❌ Сталкер Аня отказался от «a.txt»")
        assertEquals("❌ Сталкер Аня отказался от «a.txt»", vm.toastMsg.value)
    }

    @Test
    fun aFailedUploadIsShownToTheSender() {
        val ann = openP2p()
        val bytes = Random(3).nextBytes(1 shl 20)
        // The read fails halfway, and the IOException's message appears in the status after the
        // error prefix. The progress must end up inactive.
        answer(ann, offer(ann, doc("b.bin", bytes.size, Slow(bytes, fail = true))), true)
        UiDriver.waitFor("❌ Ошибка: карта памяти извлечена")
        assertFalse(vm.transferProgress.value.active)
        // Cancelled by the sender: the upload stops.
        answer(ann, offer(ann, doc("d.bin", bytes.size, Slow(bytes)), 2), true)
        UiDriver.waitFor("⬆️ Отправка: ")
        UiDriver.click("Отмена")
        // The stopped upload is checked by the status turning into an error, since nothing else on
        // screen shows that it ended.
        UiDriver.waitUntil("upload stopped") { vm.p2pStatus.value.startsWith("❌ Ошибка: ") }
        // The server refusing the file.
        server.route("POST", "/api/transfer/upload") { server.error(507, "Диск полон") }
        answer(ann, offer(ann, doc("c.txt", 3, ByteArrayInputStream("abc".toByteArray())), 3), true)
        UiDriver.waitFor("❌ Ошибка передачи")
        assertTrue(ann.all("p2p_ready").isEmpty())
    }

    @Test
    fun aRemoteControlRequestIsAllowedOrDeniedAndTheRequesterTold() {
        login()
        val ann = Peer()
        // Two online peers means both the app and Аня have joined, so messages addressed to her id
        // can be routed.
        UiDriver.waitUntil("Аня online") { vm.onlinePeers.size == 2 }
        // An answer nobody asked for is not relayed (it would come first, allowing); the app's own
        // request after it reaching Аня marks its turn.
        val annId = ann.await("hello").getString("id")
        vm.client.sendWs(JSONObject().put("type", "remote_answer").put("to", annId).put("accept", true))
        vm.client.sendWs(JSONObject().put("type", "remote_request").put("to", annId))
        assertEquals("Стрелок", ann.await("remote_request").getString("fromName"))
        // First a denial, then an allowance. Each answer is awaited by its index, and the incoming
        // request must be cleared after either button.
        for ((n, allow) in listOf(false, true).withIndex()) {
            ann.send("remote_request", "to" to vm.myClientId.value)
            UiDriver.waitFor("Сталкер Аня просит удалённое управление.")
            UiDriver.click(if (allow) "Разрешить" else "Отклонить")
            val a = ann.await("remote_answer", n + 1)
            assertEquals(listOf(allow, vm.myClientId.value, "Стрелок"), listOf(a.getBoolean("accept"), a.getString("fromId"), a.getString("fromName")))
            assertEquals(null, vm.incomingRemoteFrom.value)
        }
        // Exactly two answers means the unasked accept sent before the loop was never passed on.
        assertEquals(2, ann.all("remote_answer").size)
    }

    @Test
    fun declinePathOfflineReceiverAndLateAnswersUploadNothing() {
        val ann = openP2p()
        // Only the app and Аня are online, so no client has the id c404; the app reports the
        // receiver offline and uploads nothing.
        vm.sendP2pFile("c404", doc("x.txt", 3, ByteArrayInputStream("abc".toByteArray())))
        UiDriver.waitFor("❌ Получатель вне сети: «x.txt» не отправлен")
        val o = offer(ann, doc("y.txt", 3, ByteArrayInputStream("abc".toByteArray())))
        answer(ann, o, false)
        UiDriver.waitFor("❌ Сталкер Аня отказался от «y.txt»")
        // A late accept of the declined offer is dropped; the remote request after it marks its turn.
        answer(ann, o, true)
        // Аня's messages arrive in order, so once her remote request shows up, the late accept
        // sent before it has already been handled.
        ann.send("remote_request", "to" to vm.myClientId.value)
        UiDriver.waitUntil("request") { vm.incomingRemoteFrom.value != null }
        // The status still reads the decline, so the late accept changed nothing.
        assertEquals("❌ Сталкер Аня отказался от «y.txt»", vm.p2pStatus.value)
        // Posting to the upload route with the declined offer's id answers 404, so the server
        // keeps no open transfer for it.
        assertEquals(404, vm.client.postJson("/api/transfer/upload?id=${o.getString("id")}", JSONObject()).getInt("_httpCode"))
    }

    @Test
    fun progressTextWithoutAKnownSizeShowsOnlyTheMegabytesSent() {
        val ann = openP2p()
        val bytes = Random(4).nextBytes(1 shl 20)
        // With no size known, the status can't show a percentage, and the ready message must
        // report the bytes actually sent: 1048576.
        answer(ann, offer(ann, doc("raw.bin", 0, Slow(bytes), sized = false)), true)
        UiDriver.waitFor("⬆️ Отправка: ")
        assertTrue(vm.p2pStatus.value, Regex("⬆️ Отправка: \\(\\d[.,]\\d МБ\\) • \\d+[.,]\\d\\d МБ/с").matches(vm.p2pStatus.value))
        UiDriver.waitFor("✅ Файл передан получателю!")
        assertEquals(bytes.size.toLong(), ann.await("p2p_ready").getLong("fileSize"))
    }
}
