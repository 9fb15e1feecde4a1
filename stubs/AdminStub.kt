/*
 * Stub server part: profile changes, admin users, devices, telemetry.
 */
package stubs

internal fun StubServer.installAdmin() {
}
