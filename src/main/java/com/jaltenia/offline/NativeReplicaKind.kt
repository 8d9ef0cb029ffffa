/*
 * Names the offline replica kinds, each with its namespace string.
 */
package com.jaltenia.offline

internal enum class NativeReplicaKind(val namespace: String) {
    LIBRARY("library"),
    INBOX("inbox"),
    PROGRESS("progress"),
}
