/*
 * Passes each received websocket JSON message straight on to handleWsMessage.
 */
package com.brariza.compose.ui

import org.json.JSONObject

internal fun BerlogaViewModel.connectWsMessage(json: JSONObject) {
    handleWsMessage(json)
}
