/*
 * A lease that OfflineLeaseVerifier has checked: signature, field set and every claim. Only the
 * verifier builds one. envelopeContext() frames the claims the media key envelope is bound to;
 * the device identity compares its SHA-256 with the digest sealed inside the envelope, so an
 * envelope cannot be moved to another lease, package, learner or device.
 */
package com.jaltenia.offline

class VerifiedOfflineLease internal constructor(
    val signed: SignedOfflinePacket,
    val signingKeyId: String,
    val leaseId: String,
    val owner: OfflinePackageOwner,
    val binding: OfflinePackageBinding,
    val deviceKeyId: String,
    val deviceVersion: Long,
    val policyVersion: Long,
    val accessLicenseId: String,
    val requestNonce: String,
    val issuedAtMillis: Long,
    val notAfterMillis: Long,
    val envelope: String,
) {
    fun envelopeContext(): ByteArray = packageFrame(
        "foximoon-offline-envelope-v2",
        leaseId,
        owner.tenantId,
        owner.learnerId,
        owner.courseId,
        owner.lessonId,
        binding.assetId,
        binding.sourceRevision.toString(),
        binding.contentFingerprint,
        binding.packageId,
        binding.qualityId,
        binding.manifestSha256,
        deviceKeyId,
        deviceVersion.toString(),
        accessLicenseId,
        policyVersion.toString(),
        requestNonce,
        issuedAtMillis.toString(),
        notAfterMillis.toString(),
    )
}
