/*
 * Keeps at most one authenticated presence WebSocket and turns its ready messages into timed
 * leases. start checks the id, room, credential, origin and session expiry, registers a Connection
 * and arms a startup timer. A valid ready message replaces that timer with one for the lease
 * length, records the deadline in LivePresenceLeases and emits (true, remaining). Every error path
 * ends in stop, which emits (false, 0). Shared state is guarded by this object's monitor: resume
 * must come before start, and close is final.
 */
package com.jaltenia.live

import com.jaltenia.PlayerExpiry
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class NativeLivePresence private constructor(private val testPort: Int?) {
  companion object {
    fun production(): NativeLivePresence = NativeLivePresence(null)
    fun forNativeTest(port: Int): NativeLivePresence {
      check(false)
      return NativeLivePresence(port)
    }
  }
  /**
   * stopped is volatile because socket callbacks read it on OkHttp threads outside the monitor.
   */
  private class Connection(val id: String, val emit: (Boolean, Long) -> Unit) {
    @Volatile var socket: WebSocket? = null
    @Volatile var stopped = false
    var expiry: ScheduledFuture<*>? = null
  }
  /**
   * A read timeout of 0 disables the idle read limit. A quiet socket therefore ends only through
   * the lease timer, the server or stop.
   */
  private val client = OkHttpClient.Builder().cookieJar(CookieJar.NO_COOKIES).cache(null).followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).connectTimeout(8, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS).build()
  private val timer = Executors.newSingleThreadScheduledExecutor()
  private val connections = ConcurrentHashMap<String, Connection>()
  private var foreground = false
  private var closed = false
  fun start(id: String, origin: String, room: String, credential: String, expiresAt: String, emit: (Boolean, Long) -> Unit) = synchronized(this) {
    check(foreground && !closed)
    // Because connections must be empty, a second start fails until the earlier id is stopped. The
    // id must already be in UUID's canonical lowercase form.
    require(UUID.fromString(id).toString() == id && connections.isEmpty() && Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,159}").matches(room) && Regex("[A-Za-z0-9_.-]{32,4096}").matches(credential))
    val site = when (origin) { "https://api.live-app.example" -> "https://live-app.example"; "https://stage.api.live-app.example" -> "https://stage.live-app.example"; else -> { require(false); "" } }
    val sessionExpiresAt = PlayerExpiry.millis(expiresAt)
    require(sessionExpiresAt > System.currentTimeMillis())
    val connection = Connection(id, emit); connections[id] = connection
    // The socket has at most 8 s (or until the session ends) to report ready.
    connection.expiry = timer.schedule({ fail(connection) }, minOf(8_000L, sessionExpiresAt - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
    // The credential is sent as a second subprotocol entry; the server must answer with the base protocol only.
    connection.socket = client.newWebSocket(Request.Builder().url("$origin/api/v1/live-audience/presence/$room").header("Origin", site).header("Sec-WebSocket-Protocol", "foximoon.live-presence.v1, auth.$credential").build(), object : WebSocketListener() {
      // If stop ran before the socket opened, the newly opened socket is cancelled rather than
      // kept.
      override fun onOpen(webSocket: WebSocket, response: Response) { if (connection.stopped) webSocket.cancel() else if (response.header("Sec-WebSocket-Protocol") != "foximoon.live-presence.v1") fail(connection) }
      override fun onMessage(webSocket: WebSocket, text: String) {
        try {
          require(text.toByteArray().size <= 512)
          val message = JSONObject(text)
          require(message.getString("type") == "ready")
          val start = PlayerExpiry.millis(message.getString("issuedAt")); val expiry = PlayerExpiry.millis(message.getString("expiresAt"))
          // The lease must span 1 to 30,000 ms and must end no later than the session.
          require(start > 0 && expiry - start in 1..30_000 && expiry <= sessionExpiresAt && sessionExpiresAt > System.currentTimeMillis())
          synchronized(this@NativeLivePresence) {
            // The identity check drops a late message from a connection that was stopped and then
            // replaced under the same id.
            if (connection.stopped || connections[id] !== connection) return@synchronized
            // For example, a lease issued for 20,000 ms in a session that ends in 5,000 ms gives
            // remaining 5,000.
            connection.expiry?.cancel(false); val remaining = minOf(expiry - start, sessionExpiresAt - System.currentTimeMillis())
            LivePresenceLeases.ready(id, remaining)
            connection.expiry = timer.schedule({ fail(connection) }, remaining, TimeUnit.MILLISECONDS)
            connection.emit(true, remaining)
          }
        } catch (_: Exception) { fail(connection) }
      }
      override fun onMessage(webSocket: WebSocket, bytes: ByteString) = fail(connection)
      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = fail(connection)
      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = fail(connection)
      override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) = fail(connection)
    })
    if (connection.stopped) connection.socket?.cancel()
  }
  /**
   * Stops the id only while it still belongs to this connection, so a late timer or socket callback
   * from a stopped connection leaves a newer one under the same id running.
   */
  private fun fail(connection: Connection) = synchronized(this) { if (connections[connection.id] === connection) stop(connection.id) }
  /**
   * Removing the entry first makes stop idempotent. Repeated calls from the timer, socket
   * callbacks and pause emit (false, 0) at most once per connection.
   */
  @Synchronized fun stop(id: String) { val connection = connections.remove(id) ?: return; connection.stopped = true; connection.expiry?.cancel(false); LivePresenceLeases.remove(id); connection.socket?.cancel(); connection.emit(false, 0) }
  @Synchronized fun resume() { if (!closed) foreground = true }
  @Synchronized fun pause() { foreground = false; connections.keys.toList().forEach(::stop) }
  /**
   * After close, resume no longer sets foreground, so every later start fails the foreground
   * check.
   */
  @Synchronized fun close() { closed = true; pause(); timer.shutdownNow(); client.connectionPool.evictAll(); client.dispatcher.executorService.shutdown() }
}
