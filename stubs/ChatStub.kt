/*
 * Stub server part: chat rooms, messages, stickers, transcription stand-in.
 */
package stubs

internal fun StubServer.installChat() {
}
