/*
 * Declares a process-wide lock and a mutable map from string keys to object sets.
 */
package com.jaltenia.offline

internal val sharedHistoryLock = Any()
internal val sharedHistoryWriters = mutableMapOf<String, MutableSet<Any>>()
