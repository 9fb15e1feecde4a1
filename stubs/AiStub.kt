/*
 * Stub server part: the AI model (a plain stand-in).
 */
package stubs

internal fun StubServer.installAi() {
}
