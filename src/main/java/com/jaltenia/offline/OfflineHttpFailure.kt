/*
 * Keeps the HTTP status for callers while using one generic message.
 */
package com.jaltenia.offline

import java.io.IOException

internal class OfflineHttpFailure(val status: Int) : IOException("Offline API request could not be authorized")
