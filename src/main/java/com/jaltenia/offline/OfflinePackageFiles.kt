/*
 * Resolves a package's private directory under noBackupFilesDir. It walks three fixed segments one
 * at a time, checking that each resolves to where expected, and optionally creates each level.
 */
package com.jaltenia.offline

import android.content.Context
import java.io.File

object OfflinePackageFiles {
    fun directory(context: Context, owner: OfflinePackageOwner, packageId: String, create: Boolean = false): File {
        packageDemand(packageUuid(packageId), "Invalid offline package location")
        var current = context.noBackupFilesDir.canonicalFile
        for (part in listOf("offline-packages-v2", owner.directoryId, packageId)) {
            val next = File(current, part)
            // Rejects links or entries that resolve outside the expected location.
            packageDemand(next.canonicalFile == File(current.canonicalFile, part), "Offline private path substitution")
            // mkdir returns false when the entry already exists, so isDirectory lets an existing
            // directory pass.
            if (create) packageDemand(next.mkdir() || next.isDirectory, "Cannot allocate private offline directory")
            // Without create, a missing directory passes, so the returned File may not exist.
            packageDemand(!next.exists() || next.isDirectory, "Invalid offline directory")
            current = next
        }
        return current
    }
}
