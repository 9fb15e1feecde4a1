/*
 * The storage archive through MainActivity, the view model and the stub: browsing, folders, upload
 * from the picker, downloads of files and folder zips, share links and previews; then the rules
 * downloads rest on (ranged parts or one stream, cleanup after a failure, cancel) and the joining
 * of names to the folder shown.
 */
package com.brariza.compose

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import stubs.fileResponse
import stubs.storageFile

/**
 * Each test seeds files under server.storageRoot with put and then drives the app in one of two
 * ways: through UiDriver clicks on screen texts, or by calling the view model directly. It checks
 * results on disk: uploads, folders and deletes in the stub's storage root, and downloads in
 * vm.downloadsDir(). Work that crosses the network ends on other threads, so results are awaited
 * with UiDriver.waitUntil and never read at once.
 */
@RunWith(RobolectricTestRunner::class)
class StorageTest : AppTest() {

    /**
     * Writes bytes to a path under the stub's storage root and creates the missing parent folders
     * first. The default content is the path's own text, so put("docs/a.txt") holds the text
     * docs/a.txt.
     */
    private fun put(rel: String, bytes: ByteArray = rel.toByteArray()) =
        File(server.storageRoot, rel).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /**
     * Logs in, opens the storage module by its tab label, and waits for the archive heading so
     * that later clicks find the listing.
     */
    private fun openStorage() {
        login()
        UiDriver.click("ХРАНИЛИЩЕ")
        UiDriver.waitFor("АРХИВ КПК")
    }

    /**
     * Only the expected location of a finished download; the tests poll it with exists() because
     * the download ends off the test thread.
     */
    private fun downloaded(name: String) = File(vm.downloadsDir(), name)

    /**
     * Uri.encode escapes slashes and non-ASCII characters, so the path docs/a.txt becomes
     * path=docs%2Fa.txt in the query.
     */
    private fun urlOf(rel: String) = "${server.url}/api/storage/download?path=${Uri.encode(rel)}"

    /** The stub's file download, with each Range header recorded and the answer shaped. */
    private fun recordDownloads(shape: (MockResponse) -> MockResponse = { it }): MutableList<String?> {
        // Synchronized because the stub's handler adds entries on the server's threads, possibly
        // several ranged requests at once, while the test reads and clears the list.
        val ranges = Collections.synchronizedList(mutableListOf<String?>())
        // Each request records its Range header first, null when it has none, so the list holds
        // one entry per request. The `!!` makes a request without a path, or for an unknown file,
        // fail in the handler. shape lets a test add a socket policy or throttling to the real
        // file answer.
        server.route("GET", "/api/storage/download") { c ->
            ranges.add(c.req.getHeader("Range"))
            shape(fileResponse(c, server.storageFile(c.query("path")!!)!!))
        }
        return ranges
    }

    /** Answers the document picker the app has just opened with uri. */
    private fun pick(uri: Uri) {
        // Needs the click that opened the picker to come first: nextStartedActivityForResult is
        // what the activity started, and the result carries uri as its data. idle() then runs the
        // main-looper work that the result sets off.
        val sa = shadowOf(activity)
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        UiDriver.idle()
    }

    /** A document provider that tells the name (last segment) and size (size= in the uri). */
    class PickedDocs : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
                .apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, uri.getQueryParameter("size")!!.toLong())) }
        /**
         * The remaining operations are inert: no type, nothing inserted, and 0 rows deleted or
         * updated.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun browsingOpensFoldersRefreshesAndGoesBack() {
        put("docs/plan.txt"); put("readme.md")
        openStorage()
        UiDriver.waitFor("readme.md")
        UiDriver.click("docs")
        UiDriver.waitFor("plan.txt")
        // storagePath holds the folder shown, relative to the storage root; the root is the empty
        // string, as checked after going back.
        assertEquals("docs", vm.storagePath.value)
        assertFalse(UiDriver.shows("readme.md"))
        // Written after the folder was listed, so the file can only appear through the refresh
        // that follows.
        put("docs/later.txt")
        UiDriver.click("Обновить")
        UiDriver.waitFor("later.txt")
        UiDriver.click("⬆ Назад")
        UiDriver.waitFor("readme.md")
        assertEquals("", vm.storagePath.value)
    }

    @Test
    fun aNewFolderIsCreatedAndDeletedAfterConfirmation() {
        openStorage()
        // The root starts empty because nothing was put, so the empty-listing text shows before
        // the folder is made.
        UiDriver.waitFor("Пусто")
        UiDriver.click("Папка")
        UiDriver.type("Имя папки", "Трофеи")
        UiDriver.click("Создать")
        UiDriver.waitFor("Трофеи")
        assertTrue(File(server.storageRoot, "Трофеи").isDirectory)
        // Deleting asks first; the folder stays on disk until the confirmation button is pressed.
        UiDriver.click("Удалить")
        UiDriver.waitFor("Удалить «Трофеи»?")
        UiDriver.click("Да, удалить")
        UiDriver.waitFor("Пусто")
        assertFalse(File(server.storageRoot, "Трофеи").exists())
    }

    @Test
    fun aPickedFileIsUploadedIntoTheFolderShown() {
        put("docs/plan.txt")
        openStorage()
        UiDriver.click("docs")
        UiDriver.waitFor("plan.txt")
        // Registers the provider under the authority picked.docs, so the resolver's query on the
        // uri returns its name and size.
        Robolectric.setupContentProvider(PickedDocs::class.java, "picked.docs")
        // 300 000 bytes from a fixed seed, so every run uploads the same content.
        val bytes = Random(1).nextBytes(300_000)
        val uri = Uri.parse("content://picked.docs/report.pdf?size=${bytes.size}")
        // Hands the bytes to the shadow resolver, which returns them when the app opens the uri
        // for reading.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        UiDriver.click("Загрузить")
        pick(uri)
        // The upload runs off the main thread; the file must land under docs, the folder shown,
        // not at the root.
        UiDriver.waitUntil("upload listed") { vm.storageItems.any { it.name == "report.pdf" } }
        assertArrayEquals(bytes, File(server.storageRoot, "docs/report.pdf").readBytes())
        assertFalse(vm.transferProgress.value.active)
        // A provider that tells neither name nor size: the bytes are read whole and sent in one body.
        val bare = Uri.parse("content://elsewhere/42")
        shadowOf(activity.contentResolver).registerInputStream(bare, ByteArrayInputStream("abc".toByteArray()))
        UiDriver.click("Загрузить")
        pick(bare)
        // The only name the app has for this uri is file, as the assertion on docs/file shows.
        UiDriver.waitUntil("bytes upload listed") { vm.storageItems.any { it.name == "file" } }
        assertEquals("abc", File(server.storageRoot, "docs/file").readText())
    }

    @Test
    fun aFileAndAFolderAsZipAreSavedToDownloads() {
        // 700 000 bytes, which the toast shows with one decimal as 0.7 МБ.
        val bytes = Random(2).nextBytes(700_000)
        put("map.bin", bytes); put("docs/a.txt"); put("docs/sub/b.txt")
        openStorage()
        UiDriver.waitFor("map.bin")
        UiDriver.click("Скачать")
        UiDriver.waitUntil("file saved") { downloaded("map.bin").exists() }
        assertArrayEquals(bytes, downloaded("map.bin").readBytes())
        UiDriver.waitUntil("toast") { vm.toastMsg.value == "✅ Скачано в Загрузки: map.bin (0.7 МБ)" }
        UiDriver.click("ZIP")
        UiDriver.waitUntil("zip saved") { downloaded("docs.zip").exists() }
        // Reads entry names until nextEntry returns null. Sorting makes the check independent of
        // entry order; folders come as entries ending in a slash, rooted at the folder's own name.
        val names = ZipInputStream(downloaded("docs.zip").inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        assertEquals(listOf("docs/", "docs/a.txt", "docs/sub/", "docs/sub/b.txt"), names.sorted())
    }

    @Test
    fun aShareLinkIsCopiedAndServesTheFileWithoutLogin() {
        put("docs/orders.txt", "Приказ №1".toByteArray())
        openStorage()
        UiDriver.click("docs")
        UiDriver.waitFor("orders.txt")
        UiDriver.click("Поделиться")
        UiDriver.waitFor("Ссылка для доступа")
        val link = vm.shareLinkResult.value!!
        // The link must point at the stub's /s/ path, not at the download route that needs a
        // token.
        assertTrue(link, link.startsWith("${server.url}/s/"))
        UiDriver.click("Копировать")
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(link, clip.getItemAt(0).text.toString())
        // Copying the link also closes its dialog.
        assertFalse(UiDriver.shows("Ссылка для доступа"))
        // A fresh client with no token or session, so getting the bytes proves the link works
        // without login.
        OkHttpClient().newCall(Request.Builder().url(link).build()).execute().use {
            assertEquals("Приказ №1", it.body!!.string())
        }
    }

    @Test
    fun textImageAndVideoOpenInPreviewsWithTheToken() {
        // 40 000 characters of ж, two bytes each in UTF-8, so the file holds 80 000 bytes.
        put("notes.txt", "ж".repeat(40_000).toByteArray()); put("pic.png", ByteArray(64)); put("clip.mp4", ByteArray(64))
        openStorage()
        UiDriver.waitFor("notes.txt")
        UiDriver.click("notes.txt")
        // The preview shows exactly the first 32 000 characters, so the text is cut and not shown
        // whole.
        UiDriver.waitUntil("text preview") { UiDriver.texts().any { it == "ж".repeat(32_000) } }
        UiDriver.click("Закрыть")
        UiDriver.click("pic.png")
        UiDriver.waitFor("Просмотр")
        UiDriver.click("Закрыть")
        // The frame is registered for this exact string, so the retriever yields it only when the
        // app asks for the inline URL with the token added by authedUrl.
        val videoUrl = vm.authedUrl(urlOf("clip.mp4") + "&inline=1")
        ShadowMediaMetadataRetriever.addFrame(videoUrl, emptyMap(), 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        UiDriver.click("clip.mp4")
        UiDriver.waitFor("Кадр")
        // Searches depth-first for the first VideoView in the dialog's view tree and returns null
        // when there is none.
        fun find(v: View): VideoView? = v as? VideoView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val player = shadowOf(find(ShadowDialog.getLatestDialog().window!!.decorView)!!)
        assertEquals(videoUrl, player.videoURIString)
        // Once the player is ready the first frame gives way to it.
        player.onPreparedListener.onPrepared(null)
        UiDriver.idle()
        assertFalse(UiDriver.shows("Кадр"))
    }

    @Test
    fun aBigFileComesInRangedPartsASmallOneInOneStreamAndNothingIsOverwritten() {
        // 600 000 bytes come in four requests, each with a bytes= range; 100 000 bytes come in one
        // request with no Range header.
        val big = Random(3).nextBytes(600_000)
        val small = Random(4).nextBytes(100_000)
        put("big.bin", big); put("small.bin", small)
        login()
        val ranges = recordDownloads()
        vm.downloadFile(urlOf("big.bin"), "big.bin")
        UiDriver.waitUntil("big saved") { downloaded("big.bin").exists() }
        assertArrayEquals(big, downloaded("big.bin").readBytes())
        assertEquals(4, ranges.size)
        assertTrue(ranges.toString(), ranges.all { it!!.startsWith("bytes=") })
        // Cleared so that only the small file's requests are counted.
        ranges.clear()
        // A server path works too, as chat and P2P messages carry them.
        vm.downloadFile("/api/storage/download?path=small.bin", "small.bin")
        UiDriver.waitUntil("small saved") { downloaded("small.bin").exists() }
        // Exactly one request and no Range header: the small file came as a single stream.
        assertEquals(listOf<String?>(null), ranges)
        vm.downloadFile(urlOf("small.bin"), "small.bin")
        // The same name a second time gets " (1)" before the extension, and the first copy is
        // kept.
        UiDriver.waitUntil("second copy") { downloaded("small (1).bin").exists() }
        assertArrayEquals(small, downloaded("small (1).bin").readBytes())
    }

    @Test
    fun aFailedDownloadLeavesNoFileBehind() {
        put("torn.bin", Random(5).nextBytes(200_000))
        login()
        // The connection drops partway through the body, so the download fails after some bytes
        // have arrived.
        recordDownloads { it.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) }
        vm.downloadFile(urlOf("torn.bin"), "torn.bin")
        UiDriver.waitUntil("error toast") { vm.toastMsg.value == "❌ Ошибка скачивания «torn.bin»" }
        // No name containing torn at all: neither the target nor any partial file is left behind.
        assertEquals(emptyList<String>(), vm.downloadsDir().list()!!.filter { "torn" in it })
        assertFalse(vm.transferProgress.value.active)
    }

    @Test
    fun cancelStopsADownloadWithoutAFileOrAnError() {
        put("slow.bin", Random(6).nextBytes(300_000))
        openStorage()
        // 16 KiB every 100 ms, so 300 000 bytes take about 1.8 s, long enough for the cancel to
        // catch the download in progress.
        recordDownloads { it.throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS) }
        UiDriver.waitFor("slow.bin")
        UiDriver.click("Скачать")
        // The progress label appears only once the download is running, so the cancel hits a live
        // transfer.
        UiDriver.waitFor("⬇️ slow.bin")
        UiDriver.click("Отмена")
        UiDriver.waitUntil("stopped") { !vm.transferProgress.value.active }
        // Gives the main looper extra time, so a late error toast would be set before the check.
        UiDriver.idle(200)
        // A null toast counts as none; only a message starting with ❌ fails the test.
        assertFalse(vm.toastMsg.value.orEmpty(), vm.toastMsg.value.orEmpty().startsWith("❌"))
        assertEquals(emptyList<String>(), vm.downloadsDir().list()!!.filter { "slow" in it })
    }

    @Test
    fun namesJoinTheFolderShownAtTheRootAndBelowIt() {
        put("a.txt"); put("docs/a.txt")
        login()
        vm.loadStorage("")
        // Two items: a.txt and the folder docs.
        UiDriver.waitUntil("root listed") { vm.storageItems.size == 2 }
        // deleteStorageItem takes a bare name and joins it to the folder shown. At the root, a.txt
        // means a.txt, so docs/a.txt must survive.
        vm.deleteStorageItem("a.txt")
        UiDriver.waitUntil("root a.txt deleted") { !File(server.storageRoot, "a.txt").exists() }
        // Each reload is awaited before the next request, so no older listing can land last.
        UiDriver.waitUntil("root reloaded") { vm.storageItems.map { it.name } == listOf("docs") }
        assertTrue(File(server.storageRoot, "docs/a.txt").exists())
        vm.loadStorage("docs")
        // Waits until the view model shows docs, so that the names that follow are joined to it.
        UiDriver.waitUntil("docs listed") { vm.storagePath.value == "docs" }
        // At docs, the name new is joined to it and becomes docs/new.
        vm.createStorageFolder("new")
        UiDriver.waitUntil("docs/new") { File(server.storageRoot, "docs/new").isDirectory }
        UiDriver.waitUntil("docs/new listed") { vm.storageItems.any { it.name == "new" } }
        // The same bare name now means docs/a.txt.
        vm.deleteStorageItem("a.txt")
        UiDriver.waitUntil("docs/a.txt deleted") { !File(server.storageRoot, "docs/a.txt").exists() }
        // After the deletion and reload, only the new folder is left in the listing.
        UiDriver.waitUntil("listing reloaded") { vm.storageItems.map { it.name } == listOf("new") }
    }
}
