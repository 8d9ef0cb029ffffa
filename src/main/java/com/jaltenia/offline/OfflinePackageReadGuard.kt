/*
 * A revocable permission to read or write one offline package. check() throws once the grant is
 * gone; lock is the monitor every reader holds while it checks and uses the package.
 */
package com.jaltenia.offline

import java.io.IOException

internal interface OfflinePackageReadGuard {
    val lock: Any

    @Throws(IOException::class)
    fun check()
}
