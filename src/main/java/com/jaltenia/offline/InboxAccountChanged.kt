/*
 * Defines an IOException type reporting that the inbox account changed.
 */
package com.jaltenia.offline

import java.io.IOException

internal class InboxAccountChanged : IOException("Inbox account changed")
