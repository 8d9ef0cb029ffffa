/*
 * Shared process-wide progress state: a lock, per-key epochs, per-key sender flags and the allowed
 * event states.
 */
package com.jaltenia.offline

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

internal val progressLock = Any()
internal val progressEpochs = mutableMapOf<String, Long>()
internal val progressSenders = ConcurrentHashMap<String, AtomicBoolean>()
internal val progressStates = setOf("pending", "synced", "needs-validation")
