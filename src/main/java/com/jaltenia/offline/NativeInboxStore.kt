/*
 * Wraps an INBOX-kind NativeReplicaStore for one account and forwards file access, presence
 * checks, reads, writes and erasure to it unchanged.
 */
package com.jaltenia.offline

import android.content.Context
import android.util.AtomicFile
import org.json.JSONObject

/** Per-account notification inbox replica. */
internal class NativeInboxStore(context: Context, accountId: String) {
  /**
   * The snapshot lambda passes each value, together with this account id, to inboxSnapshot.
   */
  private val store =
    NativeReplicaStore(context, accountId, NativeReplicaKind.INBOX) { inboxSnapshot(it, accountId) }

  internal fun file(): AtomicFile = store.file()
  fun present(): Boolean = store.present()
  fun read(): JSONObject? = store.read()
  fun write(value: JSONObject) = store.write(value)
  fun erase() = store.erase()
}
