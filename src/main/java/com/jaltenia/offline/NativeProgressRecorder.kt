/*
 * A callable taking two Long values and a Boolean, also closable.
 */
package com.jaltenia.offline

internal interface NativeProgressRecorder : (Long, Long, Boolean) -> Unit, AutoCloseable
