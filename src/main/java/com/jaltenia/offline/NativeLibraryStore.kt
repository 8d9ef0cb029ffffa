/*
 * Wraps a NativeReplicaStore of LIBRARY kind for one account, validating snapshots with
 * librarySnapshot and delegating every operation unchanged.
 */
package com.jaltenia.offline

import android.content.Context
import org.json.JSONObject

class NativeLibraryStore(context: Context, accountId: String) {
  private val store =
    NativeReplicaStore(context, accountId, NativeReplicaKind.LIBRARY) {
      librarySnapshot(it, accountId)
    }

  internal fun file() = store.file()

  fun present() = store.present()

  fun read() = store.read()

  fun write(value: JSONObject) = store.write(value)

  fun erase() = store.erase()
}
