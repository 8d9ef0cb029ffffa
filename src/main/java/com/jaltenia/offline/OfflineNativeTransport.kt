/*
 * Defines a native request channel: request fetches a path, optionally with a JSON body and a byte
 * limit, and cancel aborts.
 */
package com.jaltenia.offline

import java.io.IOException
import org.json.JSONObject

interface OfflineNativeTransport {
    @Throws(IOException::class, InterruptedException::class)
    fun request(path: String, body: JSONObject? = null, maximum: Int = 256 * 1024): ByteArray

    fun cancel()
}
