/*
 * Downloads a lesson attachment from an allowed HTTPS host into the app cache and opens it in an
 * external viewer through a FileProvider URI. open validates the metadata, claims the single
 * active slot, prunes the cache, then enqueues an OkHttp call whose callback streams the body to
 * disk and finishes on the UI queue thread. cancel, clear and invalidate share the epoch and the
 * active call with it: bumping the epoch aborts a running download or a pending launch.
 */
package com.jaltenia

import android.content.Intent
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.network.ForwardingCookieHandler
import com.facebook.react.modules.network.OkHttpClientProvider
import com.jaltenia.specs.NativeFoximoonAttachmentsSpec
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call
import okhttp3.Callback
import okhttp3.JavaNetCookieJar
import okhttp3.Request
import okhttp3.Response

class FoximoonAttachments(private val react: ReactApplicationContext) :
  NativeFoximoonAttachmentsSpec(react) {
  /**
   * Generation counter: each open captures it and aborts if cancel has advanced it since.
   */
  private val epoch = AtomicInteger()
  /**
   * Holds the one in-flight call, and null means idle, so at most one open runs at a time.
   */
  private val active = AtomicReference<Call?>()

  /**
   * Called on every use so the folder is re-created if the cache was wiped.
   */
  private fun directory(): File {
    val directory = File(react.cacheDir, "lesson-attachments")
    directory.mkdirs()
    return directory
  }

  override fun cancel() {
    epoch.incrementAndGet()
    // The slot is freed at once, so the cancelled call's later compareAndSet(call, null) finds
    // another value and changes nothing.
    active.getAndSet(null)?.cancel()
  }

  override fun clear() {
    cancel()
    directory().listFiles()?.filter(File::isFile)?.forEach(File::delete)
  }

  override fun invalidate() {
    cancel()
    super.invalidate()
  }

  override fun open(
    origin: String,
    path: String,
    filename: String,
    contentType: String,
    expectedBytes: Double,
    promise: Promise
  ) {
    val parsed = runCatching { URI(origin) }.getOrNull()
    // The origin must be a bare https origin on an allowed host and default port, with no user
    // info, query, fragment or path other than "/". expectedBytes must be a whole number in range,
    // so 2.5 fails because 2.5 != 2.0.
    if (
      parsed == null ||
      parsed.userInfo != null ||
      parsed.rawQuery != null ||
      parsed.rawFragment != null ||
      (!parsed.path.isNullOrEmpty() && parsed.path != "/") ||
      parsed.scheme != "https" ||
      parsed.host !in setOf("api.lessons.example", "stage.api.lessons.example") ||
      parsed.port !in setOf(-1, 443) ||
      !AttachmentMetadata.validPath(path) ||
      !AttachmentMetadata.supportedType(contentType) ||
      !expectedBytes.isFinite() ||
      expectedBytes < 1 ||
      expectedBytes > 10_485_760.0 ||
      expectedBytes != expectedBytes.toLong().toDouble()
    ) {
      promise.reject("INVALID_ATTACHMENT", "Attachment metadata is invalid")
      return
    }
    // Captured before the slot is claimed, so any later cancel invalidates this request.
    val requestId = epoch.get()
    // Redirects are off so the request stays on the checked host. The call timeout grows with
    // size: 1,048,576 bytes gives 30 + 64 = 94 seconds.
    val client = OkHttpClientProvider.getOkHttpClient().newBuilder()
      .cookieJar(JavaNetCookieJar(ForwardingCookieHandler()))
      .followRedirects(false).followSslRedirects(false)
      .readTimeout(15, TimeUnit.SECONDS)
      .callTimeout(30L + expectedBytes.toLong() / 16_384L, TimeUnit.SECONDS)
      .build()
    val request = Request.Builder().url(origin.trimEnd('/') + path)
      .header("Accept", contentType).header("Cache-Control", "no-store").build()
    val call = client.newCall(request)
    // Claimed before any disk work, so a BUSY rejection leaves the cache untouched.
    if (!active.compareAndSet(null, call)) {
      promise.reject("BUSY", "Another attachment is being opened")
      return
    }
    // Keep only the 19 most recently modified cached files.
    directory().listFiles()?.filter(File::isFile)?.sortedByDescending(File::lastModified)
      ?.drop(19)?.forEach(File::delete)
    val safeName = AttachmentMetadata.displayName(filename, contentType)
    val output = File(directory(), AttachmentMetadata.cacheName(contentType))
    call.enqueue(object : Callback {
      override fun onFailure(call: Call, exception: IOException) {
        // Clears the slot only if it still holds this call, never a newer one.
        output.delete(); active.compareAndSet(call, null)
        promise.reject("ATTACHMENT_FAILED", "Attachment could not be opened")
      }
      override fun onResponse(call: Call, response: Response) {
        try {
          response.use { value ->
            val body = value.body ?: throw IOException("No body")
            // Parameters are dropped, so "application/pdf; charset=binary" compares as
            // "application/pdf". An unknown length of -1 skips the size check and leaves it to the
            // read loop.
            val type = body.contentType()?.toString()?.substringBefore(';')
            if (value.code != 200 || type != contentType ||
              (body.contentLength() >= 0 && body.contentLength() != expectedBytes.toLong())) {
              throw IOException("Attachment changed or access denied")
            }
            body.byteStream().use { input ->
              output.outputStream().use { stream ->
                val buffer = ByteArray(32_768)
                var total = 0L
                while (true) {
                  val read = input.read(buffer); if (read == -1) break
                  total += read
                  // Abort when the request was cancelled or the server sends more than announced.
                  if (requestId != epoch.get() || total > expectedBytes.toLong()) {
                    throw IOException("Cancelled or oversized")
                  }
                  stream.write(buffer, 0, read)
                }
                buffer.fill(0)
                // A stream that ends early is rejected even when no Content-Length was sent.
                if (total != expectedBytes.toLong()) throw IOException("Incomplete attachment")
              }
            }
          }
          // Runs after the response and streams are closed. The slot stays held until the launch
          // attempt ends.
          react.runOnUiQueueThread {
            try {
              // Checked again because cancel may have run while this was queued.
              if (requestId != epoch.get()) throw IOException("Cancelled")
              val activity = react.currentActivity ?: throw IOException("No foreground activity")
              // The authority must match a provider the app declares, and safeName becomes the
              // name the viewer shows.
              val uri = FileProvider.getUriForFile(
                react, "${react.packageName}.lessonfiles", output, safeName
              )
              activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, contentType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
              promise.resolve(null)
            } catch (_: Exception) {
              output.delete(); promise.reject("ATTACHMENT_FAILED", "Attachment could not be opened")
            } finally {
              active.compareAndSet(call, null)
            }
          }
        } catch (_: Exception) {
          // Any failure before the UI hop, including the checks thrown above, deletes the partial
          // file and frees the slot.
          output.delete(); active.compareAndSet(call, null)
          promise.reject("ATTACHMENT_FAILED", "Attachment could not be opened")
        }
      }
    })
  }
}
