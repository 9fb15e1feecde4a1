/*
 * Stub server part: storage files in the temp folder, uploads, downloads, zip, share links.
 */
package stubs

internal fun StubServer.installStorage() {
}
