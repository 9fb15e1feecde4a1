/*
 * The chat against the stub: the app as Стрелок (Bento chat module, and the Terminal CHAT tab),
 * Аня as a second client on a raw socket. Pickers, the camera, the recorder and the player are fed
 * through shadows. Then the rules: upload names, reaction and vote toggling, reply clearing and a
 * failed upload's message.
 */
package com.brariza.compose

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.brariza.compose.ui.MODULE_CHAT
import com.brariza.compose.ui.TerminalAppScreen
import java.io.ByteArrayInputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The app signs in as strelok, and Аня is a Peer on her own client; each test checks what one side
 * does against what the other side receives.
 */
@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTest() {

    /** Аня online, with the rooms and their history the server pushes on connect. */
    private fun ann() = Peer().also { it.waitFor("chat_history") }

    /**
     * Reads the room names from the latest "rooms" message Аня received.
     */
    private fun Peer.rooms() = all("rooms").last().getJSONArray("rooms").let { a -> (0 until a.length()).map { a.getString(it) } }

    private fun openChat(): Peer {
        login()
        // Setting pendingOpenModule opens the Bento chat module without going through the home
        // screen.
        vm.pendingOpenModule.value = MODULE_CHAT
        UiDriver.waitFor("#general")
        return ann()
    }

    private fun longClick(text: String) {
        UiDriver.waitFor(text)
        // Only a node that has a long-click action and whose text contains the given string is
        // used; waitFor runs first, so the node exists.
        UiDriver.nodes().first { n -> n.config.getOrNull(SemanticsActions.OnLongClick) != null &&
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains(text) } }.config[SemanticsActions.OnLongClick].action!!.invoke()
        UiDriver.idle()
    }

    private fun say(text: String) {
        UiDriver.type("Сообщение...", text)
        UiDriver.click("Отправить")
    }

    /**
     * A room with no loaded messages gives an empty list instead of null.
     */
    private fun msgs(room: String = "general") = vm.roomMessages[room].orEmpty()

    private fun toast(text: String) = UiDriver.waitUntil("toast $text") { vm.toastMsg.value?.contains(text) == true }

    /** Answers the activity the app has just started for a result, after before(its intent). */
    private fun answer(data: Intent? = null, before: (Intent) -> Unit = {}) {
        val sa = shadowOf(activity)
        val intent = sa.nextStartedActivityForResult.intent
        before(intent)
        sa.receiveResult(intent, Activity.RESULT_OK, data)
        UiDriver.idle()
    }

    /** Types into the last text field on screen (the Terminal's fields have no label). */
    private fun typeLast(value: String) {
        // The last settable node is used, because the Terminal's input is below any other field on
        // screen.
        UiDriver.nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        UiDriver.idle()
    }

    @Test
    fun roomsAreCreatedSharedEditedLeftAndDeleted() {
        val ann = openChat()
        UiDriver.click("Новая комната")
        UiDriver.type("Название", "бар")
        UiDriver.click("Создать")
        UiDriver.waitFor("#бар")
        UiDriver.waitUntil("Аня sees #бар") { "бар" in ann.rooms() }
        // Creating a room also switches the app into it.
        assertEquals("бар", vm.currentRoom.value)
        // A private room is for its members only, until the owner adds one.
        UiDriver.click("Новая комната")
        UiDriver.type("Название", "штаб")
        UiDriver.click("Закрытая")
        UiDriver.click("Создать")
        UiDriver.waitFor("🔒 #штаб")
        assertFalse("штаб" in ann.rooms())
        UiDriver.click("Меню комнаты")
        UiDriver.click("Изменить")
        UiDriver.type("Участники (логины через запятую)", "strelok, ann")
        UiDriver.click("Сохранить")
        UiDriver.waitUntil("Аня in #штаб") { "штаб" in ann.rooms() }
        UiDriver.click("Меню комнаты")
        UiDriver.click("Покинуть")
        // After the owner leaves, the app falls back to #general, and ownership moves to Аня, who
        // is the remaining member.
        UiDriver.waitUntil("left") { "штаб" !in vm.rooms && vm.currentRoom.value == "general" }
        assertEquals("ann", ann.all("rooms").last().getJSONObject("meta").getJSONObject("штаб").getString("owner"))
        // A direct chat is titled by the other one's nickname.
        UiDriver.click("Личное сообщение")
        UiDriver.click("Аня (@ann)")
        UiDriver.waitFor("✉️ Аня")
        // The direct chat's room id combines both logins, "dm:ann:strelok", while the title shows
        // Аня's nickname.
        UiDriver.waitUntil("Аня sees the direct chat") { "dm:ann:strelok" in ann.rooms() }
        UiDriver.click("#бар")
        UiDriver.click("Меню комнаты")
        UiDriver.click("Удалить")
        UiDriver.waitUntil("#бар deleted for both") { "бар" !in vm.rooms && "бар" !in ann.rooms() }
        assertFalse(UiDriver.shows("#бар"))
        // A refused name: its message, and the app goes back to #general.
        vm.createChatRoom("два слова", false)
        toast("Недопустимое имя комнаты")
        UiDriver.waitUntil("back in #general") { vm.currentRoom.value == "general" }
    }

    @Test
    fun messagesRepliesReactionsCopyFavoriteAndHideBetweenTwoClients() {
        val ann = openChat()
        // The list records every media player the app creates, so its size counts the sounds
        // played.
        val created = UiDriver.mediaPlayers()
        ann.send("chat", "room" to "general", "text" to "Привет, Стрелок")
        UiDriver.waitFor("Привет, Стрелок")
        assertEquals("a new message plays its sound", 1, created.size)
        longClick("Привет, Стрелок")
        UiDriver.click("Ответить")
        UiDriver.waitFor("↩ Аня: Привет, Стрелок")
        say("Здорово")
        val reply = ann.waitFor("chat") { it.optString("text") == "Здорово" }
        // The reply's replyTo holds the id of Аня's message, the first one in #general.
        assertEquals(msgs()[0].id, reply.getJSONObject("replyTo").getString("id"))
        assertNull(vm.replyTarget.value)
        longClick("Привет, Стрелок")
        UiDriver.click("🔥")
        UiDriver.waitFor("🔥1")
        ann.send("chat_react", "id" to msgs()[0].id, "emoji" to "🔥")
        UiDriver.waitFor("🔥2")
        // The reactions list the users in the order they reacted: strelok first, then Аня.
        assertEquals(listOf("strelok", "ann"), msgs()[0].reactions["🔥"])
        longClick("Привет, Стрелок")
        UiDriver.click("Копировать")
        assertEquals("Привет, Стрелок", activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        toast("Текст скопирован")
        longClick("Привет, Стрелок")
        UiDriver.click("В избранное")
        toast("⭐ Добавлено в избранное")
        longClick("Привет, Стрелок")
        UiDriver.click("Скрыть")
        // Hiding leaves only the "Здорово" reply in Стрелок's list.
        UiDriver.waitUntil("hidden") { msgs().size == 1 }
        // Hidden for Стрелок only; with the message sound off, Аня's next message is silent.
        ann.send("chat_join", "room" to "general")
        // Аня's rejoin still returns both messages, so hiding removed the message on Стрелок's
        // side only.
        ann.waitFor("chat_history") { it.getJSONArray("messages").length() == 2 }
        // The first toggle, the message sound, is switched off, so the player count stays at 1; a
        // notification is still posted with the room as its title.
        vm.setSfxToggles(false, true, true)
        vm.notifsEnabled.value = true
        ann.send("chat", "room" to "general", "text" to "Тихо")
        UiDriver.waitFor("Тихо")
        assertEquals(1, created.size)
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("#general", shadowOf(posted).contentTitle)
        assertEquals("Аня: Тихо", shadowOf(posted).contentText)
    }

    @Test
    fun pollsMentionsAndSummonsWithTheTagAlert() {
        val ann = openChat()
        UiDriver.click("Вложение")
        UiDriver.click("Опрос")
        UiDriver.type("Вопрос", "Идём в Припять?")
        UiDriver.type("Варианты, по одному в строке", "Да\nНет")
        UiDriver.click("Создать опрос")
        // Each option shows a circle, its text and the current vote count.
        UiDriver.click("○ Да · 0")
        UiDriver.waitFor("○ Да · 1")
        // Option index 1 is "Нет", the second line of the poll.
        ann.send("chat_vote", "id" to msgs()[0].id, "option" to 1)
        UiDriver.waitFor("○ Нет · 1")
        // The @ button and a suggestion from the chat users: a mention calls the one named.
        UiDriver.click("@")
        UiDriver.click("Аня (@ann)")
        UiDriver.type("@ann ", "@ann ты где?")
        UiDriver.click("Отправить")
        // A plain mention sends Аня a tag_alert with summon set to false; the @all button sends
        // one with summon set to true.
        assertFalse(ann.waitFor("tag_alert").getBoolean("summon"))
        UiDriver.type("Сообщение...", "Сбор у костра")
        UiDriver.click("📡 @all")
        assertEquals("Сбор у костра", ann.waitFor("tag_alert") { it.getBoolean("summon") }.getString("text"))
        // Аня's summon in another room: the banner, its sound, and «Открыть» opens that room.
        val created = UiDriver.mediaPlayers()
        // A summon in #zona, a room other than the open one, must show the banner and play one
        // sound.
        ann.send("chat", "room" to "zona", "text" to "Все ко мне", "summon" to true)
        UiDriver.waitFor("📡 Вызов от Аня (#zona)")
        assertEquals(1, created.size)
        UiDriver.click("Открыть")
        // «Открыть» switches to the summoning room and clears the alert.
        UiDriver.waitUntil("in #zona") { vm.currentRoom.value == "zona" && vm.activeTagAlert.value == null }
        UiDriver.waitFor("Все ко мне")
    }

    @Test
    fun stickersAreGeneratedSentAndDeletedByTheirAuthor() {
        val ann = openChat()
        UiDriver.click("Стикеры")
        UiDriver.click("ИИ-стикер")
        UiDriver.type("Описание стикера", "снорк в шляпе")
        UiDriver.click("Сгенерировать")
        UiDriver.waitUntil("a sticker") { vm.stickers.size == 1 }
        val url = vm.stickers[0]
        // A sticker is the only node here with a long-click action and no text.
        fun find() = UiDriver.nodes().firstOrNull { it.config.getOrNull(SemanticsActions.OnLongClick) != null && it.config.getOrNull(SemanticsProperties.Text) == null }
        fun sticker() = find() ?: UiDriver.waitUntil("the sticker") { find() != null }.let { find()!! }
        sticker().config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals(url, ann.waitFor("chat") { it.has("sticker") }.getString("sticker"))
        // deletePath returns false for Аня, so only the sticker's author may delete it.
        assertFalse("Аня may not delete it", ann.client.deletePath("/api/stickers/delete?url=" + Uri.encode(url)))
        UiDriver.click("Стикеры")
        sticker().config[SemanticsActions.OnLongClick].action!!.invoke()
        toast("Стикер удалён")
        UiDriver.waitUntil("no stickers") { vm.stickers.isEmpty() }
    }

    @Test
    fun attachmentsAreUploadedOpenedAndSaved() {
        val ann = openChat()
        // The picked-document provider from StorageTest serves the URI under the "picked.docs"
        // authority, taking the size from the query.
        Robolectric.setupContentProvider(StorageTest.PickedDocs::class.java, "picked.docs")
        val bytes = "Координаты тайника".toByteArray()
        val uri = Uri.parse("content://picked.docs/" + Uri.encode("отчёт (зона)+1.txt") + "?size=${bytes.size}")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        UiDriver.click("Вложение")
        UiDriver.click("Файл")
        answer(Intent().setData(uri))
        UiDriver.waitFor("📄 отчёт (зона)+1.txt")
        // Stored under a sanitised name: Cyrillic letters stay, anything else outside [.-_] becomes _.
        val sent = ann.waitFor("chat") { it.has("fileUrl") }
        val stored = File(server.storageRoot, "chat_uploads").listFiles()!!.single()
        // In "отчёт (зона)+1.txt", the space, both brackets and the plus each become _, which
        // gives "отчёт__зона__1.txt" after the chat_ prefix and a number.
        assertTrue(stored.name, stored.name.matches(Regex("chat_\\d+_отчёт__зона__1\\.txt")))
        // The file URL points at the storage download endpoint, with the stored path URL-encoded.
        assertEquals("/api/storage/download?path=" + java.net.URLEncoder.encode("chat_uploads/${stored.name}", "UTF-8"), sent.getString("fileUrl"))
        UiDriver.click("📄 отчёт (зона)+1.txt")
        // Tapping the attachment downloads it into downloadsDir under its original name, and the
        // bytes must match what was uploaded.
        UiDriver.waitUntil("saved") { File(vm.downloadsDir(), "отчёт (зона)+1.txt").isFile }
        assertEquals(bytes.toList(), File(vm.downloadsDir(), "отчёт (зона)+1.txt").readBytes().toList())
        // A camera photo goes up from its FileProvider file and opens in the viewer.
        UiDriver.click("Вложение")
        UiDriver.click("Сделать фото")
        // The last segment of the camera intent's EXTRA_OUTPUT names a file in cacheDir; the test
        // writes three bytes there before returning the result.
        answer { File(activity.cacheDir, it.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3)) }
        val photo = ann.waitFor("chat") { it.optString("fileName").startsWith("photo_") }.getString("fileName")
        UiDriver.click(photo)
        UiDriver.waitFor("Фото")
        UiDriver.click("Закрыть")
        // A video opens in the player.
        ann.send("chat", "room" to "general", "fileUrl" to "/api/storage/download?path=chat_uploads%2Fv.mp4", "fileName" to "v.mp4")
        UiDriver.click("Видео v.mp4")
        UiDriver.waitFor("Закрыть")
    }

    @Test
    fun aVoiceNoteIsRecordedSentPlayedAndTranscribed() {
        val ann = openChat()
        // Every media file reports a 3000 ms duration, which sets when playback ends below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        UiDriver.click("Голосовое")
        assertTrue(vm.isRecordingVoiceNote.value)
        // The test writes the 4096-byte recording file itself, and the stub must store exactly
        // that size.
        File(activity.cacheDir, "voice_note.m4a").writeBytes(ByteArray(4096))
        // Recording for 2.5 seconds gives the voiceDuration of at least 2.5 checked below.
        UiDriver.idle(2500)
        UiDriver.click("Голосовое")
        val note = ann.waitFor("chat") { it.has("voiceUrl") }
        assertTrue(note.getDouble("voiceDuration") >= 2.5)
        assertEquals(4096, File(server.storageRoot, "chat_voice").listFiles()!!.single().length())
        UiDriver.click("Слушать")
        assertEquals(note.getString("voiceUrl"), vm.playingAudioUrl.value)
        UiDriver.waitFor("Стоп")
        // 3200 ms is past the 3000 ms duration, so playback has finished and the playing URL is
        // cleared.
        UiDriver.idle(3200)
        assertNull(vm.playingAudioUrl.value)
        UiDriver.click("Расшифровать")
        UiDriver.waitFor("Стенд-ин расшифровки, модели нет: голосовое 2.")
        assertTrue(msgs()[0].text.contains("4096 байт, файл voice_"))
        ann.waitFor("chat_update") { it.optString("text").contains("4096 байт") }
    }

    @Test
    fun theTerminalChatTabSendsRepliesReactsAndCreatesRooms() {
        login()
        // The whole content is replaced by the Terminal screen, with no-op callbacks.
        activity.setContent { TerminalAppScreen(vm, {}, {}, {}, {}, {}, {}) }
        val ann = ann()
        ann.send("chat", "room" to "general", "text" to "Привет из Зоны")
        // In the Terminal, tapping a message makes it the reply target.
        UiDriver.click("Привет из Зоны")
        UiDriver.waitFor("REPLY -> Аня: Привет из Зоны")
        typeLast("Принял")
        UiDriver.click("[SEND]")
        assertEquals("Привет из Зоны", ann.waitFor("chat") { it.optString("text") == "Принял" }.getJSONObject("replyTo").getString("text"))
        // In the Terminal, a long click adds 👍, shown as "[👍 1]".
        longClick("Привет из Зоны")
        UiDriver.waitFor("[👍 1]")
        UiDriver.click("[@all]")
        // The Terminal's @all sends a fixed text, "@all ⚠️".
        assertEquals("@all ⚠️", ann.waitFor("tag_alert").getString("text"))
        UiDriver.click("[+NEW]")
        typeLast("рейд")
        UiDriver.click("[CREATE]")
        UiDriver.waitFor("#рейд")
        UiDriver.click("#zona")
        assertEquals("zona", vm.currentRoom.value)
    }

    // ── Rules ────────────────────────────────────────────────────────────────

    @Test
    fun reactionsAndVotesToggleAndAVoteMoves() {
        val ann = openChat()
        // The blank option " " is dropped, so the poll keeps two options.
        vm.sendPoll("Кто идёт?", listOf("Я", " ", "Не я"))
        UiDriver.waitUntil("poll") { msgs().size == 1 }
        val id = msgs()[0].id
        assertEquals(listOf("Я", "Не я"), msgs()[0].poll!!.options.map { it.text })
        fun votes() = msgs()[0].poll!!.options.map { it.votes }
        vm.votePoll(id, 0)
        // Votes are lists of logins for each option, in option order.
        UiDriver.waitUntil("a vote") { votes() == listOf(listOf("strelok"), emptyList()) }
        ann.send("chat_vote", "id" to id, "option" to 0)
        UiDriver.waitUntil("two votes") { votes() == listOf(listOf("strelok", "ann"), emptyList()) }
        vm.votePoll(id, 1)
        // A vote for another option moves it; voting again for the same option takes it back.
        UiDriver.waitUntil("moved") { votes() == listOf(listOf("ann"), listOf("strelok")) }
        vm.votePoll(id, 1)
        UiDriver.waitUntil("taken back") { votes() == listOf(listOf("ann"), emptyList()) }
        vm.toggleReaction(id, "👍")
        UiDriver.waitUntil("reacted") { msgs()[0].reactions == mapOf("👍" to listOf("strelok")) }
        // The overload that takes the message removes the 👍 added through the id overload; the
        // emoji key goes when its last user leaves.
        vm.toggleReaction(msgs()[0], "👍")
        UiDriver.waitUntil("the emoji goes with its last user") { msgs()[0].reactions.isEmpty() }
        UiDriver.waitUntil("gone for Аня too") { ann.all("chat_update").last().getJSONObject("reactions").length() == 0 }
    }

    @Test
    fun theReplyTargetIsClearedBySendingAndByAnotherRoomButNotByABlankSend() {
        val ann = openChat()
        ann.send("chat", "room" to "general", "text" to "Кто тут?")
        UiDriver.waitUntil("message") { msgs().size == 1 }
        vm.replyTarget.value = msgs()[0]
        // A blank message is not sent, and the reply target stays.
        vm.sendChatMessage("   ")
        assertEquals(msgs()[0], vm.replyTarget.value)
        vm.sendSummon("")
        assertNull(vm.replyTarget.value)
        // An empty summon sends "@all" with the reply attached, then clears the target.
        assertEquals("@all", ann.waitFor("chat") { it.has("replyTo") }.getString("text"))
        vm.replyTarget.value = msgs()[0]
        // Switching rooms clears the reply target, so the next message carries no replyTo.
        vm.selectRoom("zona")
        assertNull(vm.replyTarget.value)
        vm.sendChatMessage("Без ответа")
        assertFalse(ann.waitFor("chat") { it.optString("text") == "Без ответа" }.has("replyTo"))
    }

    @Test
    fun aFailedUploadSaysWhy() {
        openChat()
        // The 507 error's message appears in the toast.
        server.route("POST", "/api/storage/upload") { server.error(507, "Хранилище переполнено") }
        Robolectric.setupContentProvider(StorageTest.PickedDocs::class.java, "picked.docs")
        val uri = Uri.parse("content://picked.docs/a.txt?size=1")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1)))
        vm.uploadChatUri(uri)
        toast("Хранилище переполнено")
        // A document that cannot be read: the exception's message.
        vm.uploadChatUri(Uri.parse("content://picked.docs/gone.txt?size=1"))
        toast("❌ Ошибка отправки: ")
        // A voice note the server refuses: said, and the recording kept.
        UiDriver.click("Голосовое")
        val note = File(activity.cacheDir, "voice_note.m4a").apply { writeBytes(ByteArray(64)) }
        UiDriver.click("Голосовое")
        toast("Хранилище переполнено")
        // The refused voice note stays in the cache, and no message is added to the room.
        assertTrue(note.exists())
        assertTrue(msgs().isEmpty())
    }
}
