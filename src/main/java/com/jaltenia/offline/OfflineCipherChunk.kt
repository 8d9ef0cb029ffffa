/*
 * Holds one chunk's length and SHA-256 string; decryptChunk uses the length.
 */
package com.jaltenia.offline

internal data class OfflineCipherChunk(val length: Int, val sha256: String)
