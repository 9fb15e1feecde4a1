/*
 * Stub server part: voice rooms and the relay of audio and video frames.
 */
package stubs

internal fun StubServer.installVoice() {
}
