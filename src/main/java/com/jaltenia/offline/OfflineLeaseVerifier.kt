/*
 * Verifies a signed offline lease and turns it into a VerifiedOfflineLease. The outer JSON carries
 * a base64url payload and signature. The payload bytes are decoded as strict UTF-8 JSON, and its
 * signingKeyId picks a key from the trusted map. The RSA signature over those exact bytes is
 * checked before any other claim is validated. Only after that must the body hold exactly the
 * expected field set, with each claim checked and grouped into owner, package binding and
 * authority values. Instances come only from the companion.
 */
package com.jaltenia.offline

import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import org.json.JSONException
import org.json.JSONObject

/**
 * trusted maps a signing key id to its public key and is fixed once constructed.
 */
class OfflineLeaseVerifier private constructor(
    private val trusted: Map<String, PublicKey>,
) {
    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        JSONException::class,
    )
    /**
     * Any failed check ends the call by throwing, so a returned lease has passed every step in
     * order: structure, signature, then claims.
     */
    fun verify(input: JSONObject): VerifiedOfflineLease {
        offlineJsonFields(input, setOf("payload", "signature"))
        val container = SignedOfflinePacket(
            offlineString(input, "payload"),
            offlineString(input, "signature"),
        )
        // The payload is capped at 6144 decoded bytes, so its encoded string may be at most 12288
        // characters.
        val payload = nativeOfflineDecode(container.payload, 6144)
        // REPORT makes malformed bytes fail with a CharacterCodingException, an IOException,
        // instead of substituting replacement characters. This keeps the parsed text identical to
        // the signed bytes.
        val payloadText = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(payload))
            .toString()
        val body = JSONObject(payloadText)
        val signingKeyId = offlineString(body, "signingKeyId")
        // The id itself is still unsigned here; trust comes only from the key being in the map.
        val publicKey = trusted[signingKeyId]
            ?: throw IOException("Untrusted offline signing key")
        val key = publicKey as? RSAPublicKey
            ?: throw IOException("Invalid offline signing root")
        // Only 3072- or 4096-bit moduli with exponent 65537 are accepted.
        packageDemand(key.modulus.bitLength() in setOf(3072, 4096) && key.publicExponent == BigInteger.valueOf(65_537), "Unsupported offline signing key")
        val signature = nativeOfflineDecode(container.signature, 512)
        // The signature length must match the modulus size: 3072/8 = 384 bytes or 4096/8 = 512
        // bytes. Because of the short-circuit, a wrong length never reaches Signature.
        val verified = signature.size == key.modulus.bitLength() / 8 && Signature.getInstance("SHA256withRSA").run {
            initVerify(publicKey)
            update(payload)
            verify(signature)
        }
        packageDemand(verified, "Invalid offline signature")

        // All 22 keys must be present and no others, so unknown or missing claims are both
        // rejected.
        offlineJsonFields(
            body,
            setOf(
                "protocol", "version", "signingKeyId", "leaseId", "tenantId",
                "learnerId", "courseId", "lessonId", "assetId", "sourceRevision",
                "contentFingerprint", "packageId", "manifestSha256", "qualityId",
                "deviceKeyId", "deviceVersion", "accessLicenseId", "policyVersion",
                "requestNonce", "issuedAtMillis", "notAfterMillis", "envelope",
            ),
        )
        // The signingKeyId pattern allows a letter followed by up to 79 more characters, 1 to 80
        // in total.
        packageDemand(
            offlineString(body, "protocol") == "foximoon-offline-lease-v2" &&
                offlineInteger(body, "version") == 2L && Regex("[A-Za-z][A-Za-z0-9_-]{0,79}").matches(signingKeyId),
            "Unsupported offline lease",
        )
        val leaseId = offlineString(body, "leaseId")
        packageDemand(packageUuid(leaseId), "Invalid offline lease identity")
        val owner = OfflinePackageOwner(
            offlineString(body, "tenantId"),
            offlineString(body, "learnerId"),
            offlineString(body, "courseId"),
            offlineString(body, "lessonId"),
        )
        // sourceRevision is read with an Int.MAX_VALUE cap, and the binding's init checks it
        // again.
        val packageBinding = OfflinePackageBinding(
            tenantId = owner.tenantId,
            assetId = offlineString(body, "assetId"),
            sourceRevision = offlineInteger(body, "sourceRevision", maximum = Int.MAX_VALUE.toLong()),
            contentFingerprint = offlineString(body, "contentFingerprint"),
            packageId = offlineString(body, "packageId"),
            qualityId = offlineString(body, "qualityId"),
            manifestSha256 = offlineString(body, "manifestSha256"),
        )
        val deviceKeyId = offlineString(body, "deviceKeyId")
        val requestNonce = offlineString(body, "requestNonce")
        val accessLicenseId = offlineString(body, "accessLicenseId")
        // The license id must start with a letter or digit and be 1 to 120 characters long.
        packageDemand(
            packageDigest(deviceKeyId) && packageDigest(requestNonce) &&
                Regex("[A-Za-z0-9][A-Za-z0-9_.:-]{0,119}").matches(accessLicenseId),
            "Invalid offline authority claims",
        )
        // Worked example: issuedAt 1000 with notAfter 259201000 passes. One millisecond more, or
        // equal timestamps, fails.
        val issuedAt = offlineInteger(body, "issuedAtMillis")
        val expiresAt = offlineInteger(body, "notAfterMillis")
        // Offline validity may span at most three days.
        packageDemand(expiresAt > issuedAt && expiresAt - issuedAt <= 259_200_000L, "Offline validity exceeds policy")
        val envelope = offlineString(body, "envelope")
        // The envelope is decoded only to check that its length is 384 or 512 bytes; it is
        // returned still encoded.
        packageDemand(nativeOfflineDecode(envelope, 512).size in setOf(384, 512), "Invalid device envelope")
        // The container is returned as well, so the original encoded payload and signature stay
        // available.
        return VerifiedOfflineLease(
            container,
            signingKeyId,
            leaseId,
            owner,
            packageBinding,
            deviceKeyId,
            offlineInteger(body, "deviceVersion", maximum = Int.MAX_VALUE.toLong()),
            offlineInteger(body, "policyVersion", maximum = Int.MAX_VALUE.toLong()),
            accessLicenseId,
            requestNonce,
            issuedAt,
            expiresAt,
            envelope,
        )
    }

    companion object {
        private const val PRODUCTION_PUBLIC_SPKI =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAthFRRO86l-QIwzw97T04gTV4Kiz9p9Xr4STcNaQvVVbUvTajKgx8R8VPUYPtUraU1sEfWZtBhYWKASxZnlpo6-Nprh-IuMURk0Rgxsn1--VvvjeN7zpVTfcg7IVgrhc8Khzct3uJyzy0q_mrs7qd56T49o-_Xnc3H_9w3F24pByUQTnXEbg5QTOtc4kgEGsX6a4WrLEwHTv7nQFJq8X8Ndx9iNn3vmvfilgCi6Sifb4V38V-BwIHrnhzyvFWHOT5re4T8HrMTw7NKQLuYvYF2ODlsBWYrTOQKB6RWdyb_1SvS03o0cvpc4aUQ8Wf0_-KOXp1ntkHUpa2yBfWHvFWYtUn_2tF-NjcbJYK3pNUi71FYxWv0wwP1orJID9EuBNfWid5DpeziXBXD0rGeofSWQ4w2Qo_5mUTH-ZwfH-acVv1PCH0I3_pbcvmMZha5uedBSXfIyEFgxxsPTej2vfjrSCBkzbAlNwfdixkPccECGiE9VypSCz3Erk3eMjJRUQxAgMBAAE"

        /**
         * The embedded key is digest-checked before it is parsed, so a mismatch stops construction
         * before any KeyFactory work.
         */
        fun production(): OfflineLeaseVerifier {
            // The decoded key is limited to 1024 bytes.
            val encoded = nativeOfflineDecode(PRODUCTION_PUBLIC_SPKI, 1024)
            packageDemand(packageSha256(encoded) == "83e36b22427ab7e0e7a4cf46ad972232726661af82e36ad763c1625c903761a7", "Offline root pin mismatch")
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(encoded))
            return OfflineLeaseVerifier(mapOf("foximoon-offline-production-v2-20261101" to key))
        }

        /**
         * The given key is not checked here, but verify still enforces the RSA size and exponent
         * rules.
         */
        fun forNativeTest(keyId: String, publicKey: PublicKey): OfflineLeaseVerifier =
            OfflineLeaseVerifier(mapOf(keyId to publicKey))
    }
}
