/*
 * Carries an optional cause when trusted hardware cannot be confirmed.
 */
package com.jaltenia.offline

import java.io.IOException

class OfflineHardwareUnavailable(cause: Exception? = null) :
    IOException("Trusted hardware could not be confirmed", cause)
