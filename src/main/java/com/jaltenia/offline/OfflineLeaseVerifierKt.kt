/*
 * Provides strict readers for offline JSON: bounded canonical base64url decoding, an exact key-set
 * check, and string or integer reads that reject every other JSON type.
 */
@file:JvmName("OfflineLeaseVerifierKt")

package com.jaltenia.offline

import android.util.Base64
import org.json.JSONException
import org.json.JSONObject

fun nativeOfflineDecode(value: String, maximum: Int): ByteArray {
    // The character bound of 2*maximum is a cheap check that runs before any decoding.
    packageDemand(
        value.length in 1..(maximum * 2) && value.matches(Regex("[A-Za-z0-9_-]+")),
        "Invalid offline encoding",
    )
    val bytes = Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    // Only the canonical unpadded URL-safe form is accepted.
    packageDemand(bytes.size <= maximum && value == Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), "Noncanonical offline encoding")
    return bytes
}

fun offlineJsonFields(json: JSONObject, fields: Set<String>) {
    packageDemand(json.keys().asSequence().toSet() == fields, "Unsupported offline fields")
}

fun offlineString(json: JSONObject, name: String): String {
    // get throws JSONException for a missing name.
    val value = json.get(name)
    packageDemand(value is String, "Invalid offline string")
    return value as String
}

@Throws(JSONException::class)
fun offlineInteger(json: JSONObject, name: String, minimum: Long = 1, maximum: Long = 9_007_199_254_740_991): Long {
    val value = json.get(name)
    // Doubles such as 2.0 are refused. The default range is 1 to 2^53-1, the largest integer a
    // double holds exactly, so zero and negatives are rejected unless minimum is lowered.
    packageDemand(value is Int || value is Long, "Invalid offline integer")
    return (value as Number).toLong().also { packageDemand(it in minimum..maximum, "Offline integer out of bounds") }
}
