/*
 * Defines an IOException type reporting that the library account changed.
 */
package com.jaltenia.offline

import java.io.IOException

internal class LibraryAccountChanged : IOException("Library account changed")
