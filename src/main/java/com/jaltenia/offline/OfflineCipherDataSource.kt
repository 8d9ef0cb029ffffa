/*
 * Plays an OfflineCipherAsset as a Media3 data source, serving clear bytes from one decrypted
 * chunk cached at a time. open validates the request and sets position and remaining, read maps
 * position to a chunk and copies from it, and close wipes the cached chunk. Every call holds the
 * asset guard's lock and checks the guard, so a revoked guard stops reads mid-stream.
 */
package com.jaltenia.offline

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException

internal class OfflineCipherDataSource(
    private val asset: OfflineCipherAsset
) : BaseDataSource(false) {
    private var opened = false
    private var position = 0L
    private var remaining = 0L
    /**
     * -1 means no chunk is cached; it is reset whenever clear is wiped.
     */
    private var chunkNumber = -1
    private var clear = ByteArray(0)

    override fun getUri(): Uri? = if (opened) asset.uri else null

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        synchronized(asset.guard.lock) {
        try {
            asset.guard.check()
            packageDemand(
                !opened && dataSpec.uri == asset.uri && dataSpec.position in 0..asset.index.length &&
                    (dataSpec.length == C.LENGTH_UNSET.toLong() || dataSpec.length >= 0),
                "Offline source substitution or invalid range"
            )
            transferInitializing(dataSpec)
            position = dataSpec.position
            // Bytes from the start position to the package's end; an explicit DataSpec length can
            // only shrink this.
            remaining = asset.index.length - position
            if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
                remaining = minOf(remaining, dataSpec.length)
            }
            opened = true
            transferStarted(dataSpec)
            return remaining
        } catch (e: Exception) {
            // Any failure closes the source, which wipes cached clear bytes and ends a started
            // transfer.
            close()
            throw IOException("Offline source unavailable", e)
        }
        }
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        synchronized(asset.guard.lock) {
        try {
            asset.guard.check()
            packageDemand(
                opened && offset >= 0 && offset <= buffer.size && length >= 0 &&
                    length <= buffer.size - offset,
                "Invalid offline read"
            )
            if (length == 0) return 0
            if (remaining == 0L) {
                clear.fill(0)
                clear = ByteArray(0)
                chunkNumber = -1
                return C.RESULT_END_OF_INPUT
            }
            // Chunks are 1,048,576 bytes apart. For example, position 2,621,450 gives chunk 2 at
            // offset 524,298.
            val targetChunk = (position / 1_048_576L).toInt()
            if (targetChunk != chunkNumber) {
                // The old chunk is zeroed and dropped before decrypting the next, so a failed
                // decrypt leaves nothing cached.
                clear.fill(0)
                clear = ByteArray(0)
                chunkNumber = -1
                clear = asset.decryptChunk(targetChunk)
                chunkNumber = targetChunk
            }
            asset.guard.check()
            val chunkOffset = (position % 1_048_576L).toInt()
            // Copies at most the caller's length, the bytes left in the range, and the bytes left
            // in this chunk.
            val count = minOf(
                length.toLong(),
                minOf(remaining, (clear.size - chunkOffset).toLong())
            ).toInt()
            // A decrypted chunk shorter than the offset, or an empty one, gives no bytes and fails
            // instead of looping.
            packageDemand(count > 0, "Invalid authenticated offline range")
            System.arraycopy(clear, chunkOffset, buffer, offset, count)
            position += count
            remaining -= count
            bytesTransferred(count)
            return count
        } catch (e: Exception) {
            close()
            throw IOException("Offline media unavailable", e)
        }
        }
    }

    override fun close() {
        synchronized(asset.guard.lock) {
            clear.fill(0)
            clear = ByteArray(0)
            chunkNumber = -1
            remaining = 0
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }
}
