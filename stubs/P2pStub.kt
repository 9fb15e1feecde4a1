/*
 * Stub server part: P2P transfers and remote-control requests relayed between clients.
 */
package stubs

internal fun StubServer.installP2p() {
}
