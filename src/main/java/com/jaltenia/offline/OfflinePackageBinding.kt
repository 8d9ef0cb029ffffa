/*
 * Holds a package's identity claims. Its init rejects any instance whose ids, revision, digests or
 * quality (360p through 1080p only) break the rules, so every constructed binding is valid.
 */
package com.jaltenia.offline

data class OfflinePackageBinding(
    val tenantId: String,
    val assetId: String,
    val sourceRevision: Long,
    val contentFingerprint: String,
    val packageId: String,
    val qualityId: String,
    val manifestSha256: String,
) {
    init {
        packageDemand(
            identifier(tenantId, 96) && identifier(assetId, 120) && sourceRevision in 1..Int.MAX_VALUE &&
                packageDigest(contentFingerprint) && packageUuid(packageId) &&
                qualityId in setOf("360p", "480p", "720p", "1080p") && packageDigest(manifestSha256),
            "Invalid offline package binding",
        )
    }
}
