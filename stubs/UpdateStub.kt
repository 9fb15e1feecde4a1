/*
 * Stub server part: the app update file.
 */
package stubs

internal fun StubServer.installUpdate() {
}
