/*
 * The signed container of an offline lease as the server sends it: a base64url payload and the
 * base64url signature over the payload's bytes. json() gives back exactly those two fields, so a
 * stored lease can be verified again later.
 */
package com.jaltenia.offline

import org.json.JSONObject

class SignedOfflinePacket(
    val payload: String,
    val signature: String,
) {
    fun json(): JSONObject = JSONObject().put("payload", payload).put("signature", signature)
}
