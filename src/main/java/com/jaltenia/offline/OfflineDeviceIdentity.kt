/*
 * Keeps an owner's device keys in the Android Keystore and answers key, attestation and signing
 * requests from them. An owner is one tenant and learner pair. There are two key sets. The v1 set
 * is an RSA wrapping key plus an EC proof key. The v2 set is an EC proof-v2 key plus one attested
 * RSA wrapping key whose alias ends in a challenge id. Every public method holds a lock shared by
 * all instances for the same owner, and each key creation or deletion first bumps a shared
 * revision counter. For v2, prepareAttestation creates the proof key, attest creates the wrapping
 * key and signs, unwrapBoundSecret decrypts with it, and retire removes everything.
 */
package com.jaltenia.offline

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64

import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.MGF1ParameterSpec
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

import org.json.JSONArray
import org.json.JSONObject

internal class OfflineDeviceIdentity(
  tenantId: String,
  learnerId: String,
) {
  private val tenantId: String
  private val learnerId: String
  private val owner: String
  private val prefix: String
  private val wrappingAlias: String
  private val proofAlias: String
  private val proofV2Alias: String
  private val wrapV2Prefix: String
  private val coordination: IdentityState
  private val mutex: Any

  /**
   * Both ids must start with a letter or digit, followed only by letters, digits, '_', '.', ':' or
   * '-'; the regex allows up to 120 characters and the tenant is further capped at 96, so "t1"
   * passes and "_x" fails.
   */
  init {
    require(tenantId.length <= 96 && learnerId.length <= 120 &&
      listOf(tenantId, learnerId)
        .all { it.matches(Regex("[A-Za-z0-9][A-Za-z0-9_.:-]{0,119}")) }
    ) {
      "Invalid offline identity owner"
    }
    this.tenantId = tenantId
    this.learnerId = learnerId
    // The ids cannot contain newlines, so joining them with newline separators makes each owner's
    // string, and thus its SHA-256, distinct.
    val ownerBytes =
      "foximoon-offline-device-keys-v1\n$tenantId\n$learnerId\n".toByteArray().digest()
    // A 32-byte digest becomes 64 lowercase hex characters, so every alias below is unique per
    // owner.
    owner = ownerBytes.hex()
    prefix = "foximoon.offline.device.v1.${owner}."
    wrappingAlias = "${prefix}wrap"
    proofAlias = "${prefix}proof"
    proofV2Alias = "${prefix}proof-v2"
    // Each v2 wrapping alias is this prefix followed by the attestation challengeId.
    wrapV2Prefix = "$prefix" + "wrap-v2."
    // Identities for the same owner share one lock and revision counter.
    coordination = states.getOrPut(prefix) { IdentityState() }
    mutex = coordination.lock
  }

  /**
   * Exposes the owner-wide monitor so callers can group several calls; Java monitors are
   * reentrant, so calling these methods while holding it does not deadlock.
   */
  internal val authorityLock: Any
    get() = mutex

  /**
   * The revision rises before every key generation or deletion, even one that later fails, so a
   * changed value tells a caller that the keys may differ from what it saw earlier.
   */
  internal fun lifecycleVersion(): Long = coordination.revision.get()

  private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  // At most one pending v2 wrapping key may exist for this owner.
  private fun v2Alias(store: KeyStore): String? {
    val candidates = Collections.list(store.aliases()).filter { it.startsWith(wrapV2Prefix) }
    demand(candidates.size <= 1, "Ambiguous device identity; reauthorization is required")
    return candidates.singleOrNull()
  }

  /**
   * Throws IOException when the alias holds no private key, and OfflineHardwareUnavailable when
   * the key material is exportable or KeyInfo reports it outside secure hardware.
   */
  private fun hardware(store: KeyStore, alias: String) {
    val key = store.getKey(alias, null) as? PrivateKey ?: throw IOException("Hardware key unavailable")
    val info = KeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
      .getKeySpec(key, KeyInfo::class.java)
    if (key.encoded != null || !info.isInsideSecureHardware) {
      throw OfflineHardwareUnavailable()
    }
  }

  /**
   * Checks only the pending v2 wrapping key; a v1-only identity fails here with IOException.
   */
  fun requireHardwareIdentity() =
    synchronized(mutex) {
      val store = store()
      hardware(store, v2Alias(store) ?: throw IOException("Trusted hardware authorization is required"))
    }

  /**
   * Returns null when no identity exists, including the state where only a proof-v2 key was
   * prepared; it fails when the v1 pair is half present or when v1 and v2 wrapping keys coexist.
   */
  fun inspect(): JSONObject? =
    synchronized(mutex) {
      val store = store()
      val v1 = store.containsAlias(wrappingAlias)
      demand(v1 == store.containsAlias(proofAlias), "Incomplete device identity; reauthorization is required")
      val alias = v2Alias(store)
      demand(!v1 || alias == null, "Conflicting device identities")
      when {
        alias != null -> {
          demand(store.containsAlias(proofV2Alias), "Device proof key lost")
          hardware(store, alias)
          publicKeysExisting()
        }
        v1 -> publicKeysExisting()
        else -> null
      }
    }

  /**
   * Creates the proof-v2 key once and then reuses it, so repeated calls return the same
   * proofPublicKey; it refuses while any v1 key remains.
   */
  fun prepareAttestation(): JSONObject =
    synchronized(mutex) {
      val store = store()
      demand(
        !store.containsAlias(wrappingAlias) && !store.containsAlias(proofAlias),
        "Legacy device: revoke its registration before authorizing again",
      )
      if (!store.containsAlias(proofV2Alias)) {
        coordination.revision.incrementAndGet()
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        generator.initialize(
          KeyGenParameterSpec.Builder(proofV2Alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build(),
        )
        generator.generateKeyPair()
      }
      val proof = store.getCertificate(proofV2Alias)?.publicKey?.encoded
        ?: throw IOException("Proof key unavailable")
      JSONObject().put("proofPublicKey", proof.encode())
    }

  fun attest(courseId: String, payload: String): JSONObject =
    synchronized(mutex) {
      // The payload is limited to 4096 decoded bytes and is zeroed in the finally block whatever
      // happens.
      val bytes = payload.decode(4096)
      try {
        demand(courseId.matches(Regex("[A-Za-z0-9][A-Za-z0-9_.:-]{0,119}")), "Invalid attestation course")
        val scope = JSONObject(bytes.decodeToString())
        // This re-enters the same monitor; it makes sure the proof-v2 key exists, so the scope can
        // be compared with the current public key.
        val proof = prepareAttestation().getString("proofPublicKey")
        val id = scope.getString("challengeId")
        // Exactly 8 entries are allowed, and all eight are checked here, so the scope can carry no
        // extra field; the nonce must decode to exactly 32 bytes.
        val valid = scope.length() == 8 && scope.getString("protocol") == "foximoon-offline-device-attestation-v2" &&
          scope.getString("tenantId") == tenantId && scope.getString("learnerAccountId") == learnerId &&
          scope.getString("courseId") == courseId && scope.getString("proofPublicKey") == proof &&
          id.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")) &&
          scope.getString("nonce").decode(32).size == 32 &&
          scope.getString("expiresAt").matches(
            Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z"),
          )
        demand(valid, "Invalid attestation scope")
        val alias = "$wrapV2Prefix$id"
        val store = store()
        val pending = v2Alias(store)
        // A retry with the same challengeId reuses the pending key, while a different challenge is
        // rejected until the identity is retired.
        demand(pending == null || pending == alias, "Refresh pending device authorization first")
        if (pending == null) {
          coordination.revision.incrementAndGet()
          try {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
            generator.initialize(
              KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(3072)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setAttestationChallenge(bytes.digest())
                .build(),
            )
            generator.generateKeyPair()
            hardware(store(), alias)
          } catch (error: Exception) {
            // Removing the half-made key keeps v2Alias from later finding a key without the
            // hardware guarantee.
            store().deleteEntry(alias)
            throw OfflineHardwareUnavailable(error)
          }
        }
        val chain = store().getCertificateChain(alias)
          ?: throw IOException("Hardware certificate chain unavailable")
        // The chain must hold 2 to 8 certificates, each at most 8192 encoded bytes, or the key is
        // treated as lacking hardware backing.
        if (!(chain.size in 2..8 && chain.all { it.encoded.size <= 8192 })) {
          throw OfflineHardwareUnavailable()
        }
        val privateKey = store().getKey(proofV2Alias, null) as? PrivateKey
          ?: throw IOException("Proof key lost")
        demand(privateKey.encoded == null, "Proof key must be nonexportable")
        // Now that the v2 alias exists, this reports the v2 keys with securityProtocol 2 and the
        // pending id.
        val keys = publicKeysExisting()
          .put("certificateChain", JSONArray(chain.map { it.encoded.encode() }))
        // The ECDSA signature covers the raw payload bytes with the proof-v2 key, so the server
        // can check it against the proofPublicKey in the scope.
        val signature = Signature.getInstance("SHA256withECDSA").apply {
          initSign(privateKey)
          update(bytes)
        }.sign()
        keys.put("signature", signature.encode())
      } finally {
        bytes.fill(0)
      }
    }

  /**
   * Retires only when the current identity's deviceKeyId equals the expected 64-hex value; when
   * there is no identity, it returns without deleting anything.
   */
  fun retireIfMatches(expectedDeviceKeyId: String) {
    synchronized(mutex) {
      demand(expectedDeviceKeyId.matches(Regex("[a-f0-9]{64}")), "Invalid identity fence")
      val identity = inspect() ?: return
      demand(identity.getString("deviceKeyId") == expectedDeviceKeyId, "Device identity changed")
      retire()
    }
  }

  /**
   * Creates the v1 wrapping and proof pair when the wrapping alias is absent, then reports public
   * keys.
   */
  fun publicKeys(): JSONObject =
    synchronized(mutex) {
      val store = store()
      val v1 = store.containsAlias(wrappingAlias)
      demand(v1 == store.containsAlias(proofAlias), "Incomplete device identity; reauthorization is required")
      if (!v1) {
        coordination.revision.incrementAndGet()
        try {
          val wrap = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
          wrap.initialize(
            KeyGenParameterSpec.Builder(
              wrappingAlias,
              KeyProperties.PURPOSE_DECRYPT,
            )
              .setKeySize(3072)
              .setDigests(KeyProperties.DIGEST_SHA256)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
              .build(),
          )
          wrap.generateKeyPair()
          KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
            initialize(
              KeyGenParameterSpec.Builder(proofAlias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build(),
            )
            generateKeyPair()
          }
        } catch (error: Exception) {
          // Deleting both aliases keeps the store from holding half a v1 pair, a state that
          // inspect and publicKeys reject.
          val cleanup = store()
          cleanup.deleteEntry(wrappingAlias)
          cleanup.deleteEntry(proofAlias)
          throw IOException("Native device key creation failed", error)
        }
      }
      publicKeysExisting()
    }

  /**
   * The v2 keys win whenever a v2 wrapping alias exists. deviceKeyId is the hex SHA-256 of the
   * encoded wrapping public key.
   */
  private fun publicKeysExisting(): JSONObject {
    val store = store()
    val v2 = v2Alias(store)
    val wrap = v2 ?: wrappingAlias
    val proof = if (v2 != null) proofV2Alias else proofAlias
    val wrapping = store.getCertificate(wrap)?.publicKey?.encoded
      ?: throw IOException("Wrapping key is unavailable")
    val proving = store.getCertificate(proof)?.publicKey?.encoded
      ?: throw IOException("Proof key is unavailable")
    val wrapPrivate = store.getKey(wrap, null)
    val proofPrivate = store.getKey(proof, null)
    demand(wrapPrivate != null && proofPrivate != null && wrapPrivate.encoded == null &&
      proofPrivate.encoded == null, "Device private keys must be nonexportable")
    return JSONObject()
      .put("deviceKeyId", wrapping.digest().hex())
      .put("wrappingPublicKey", wrapping.encode())
      .put("proofPublicKey", proving.encode())
      .also {
        if (v2 != null) {
          it.put("securityProtocol", 2)
          // The pending id is the challengeId embedded in the alias, which lets a caller resume
          // the same attestation.
          it.put("pendingAttestationId", v2.removePrefix(wrapV2Prefix))
        }
      }
  }

  fun signChallenge(courseId: String, payload: String): String =
    synchronized(mutex) {
      demand(courseId.matches(Regex("[A-Za-z0-9][A-Za-z0-9_.:-]{0,119}")), "Invalid proof course")
      val bytes = payload.decode(4096)
      try {
        val challenge = JSONObject(bytes.decodeToString())
        val keys = publicKeysExisting()
        // Exactly 9 entries are allowed, all checked across these two demands, and the device
        // fields must equal the keys reported right now.
        demand(challenge.length() == 9 &&
          challenge.getString("protocol") == "foximoon-offline-device-proof-v1" &&
          challenge.getString("tenantId") == tenantId &&
          challenge.getString("learnerAccountId") == learnerId &&
          challenge.getString("courseId") == courseId &&
          challenge.getString("deviceKeyId") == keys.getString("deviceKeyId") &&
          challenge.getString("proofPublicKey") == keys.getString("proofPublicKey"),
          "Device proof scope mismatch",
        )
        val id = challenge.getString("challengeId")
        demand(
          id.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")) &&
            challenge.getString("nonce").decode(32).size == 32 &&
            challenge.getString("expiresAt").matches(
              Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z"),
            ),
          "Invalid server device challenge",
        )
        // The signature is made with the proof key of the set reported above: proof-v2 when keys
        // carry securityProtocol 2, the v1 proof key otherwise.
        val key = store().getKey(if (keys.optInt("securityProtocol") == 2) proofV2Alias else proofAlias, null) as? PrivateKey
          ?: throw IOException("Device proof key lost")
        val signature = Signature.getInstance("SHA256withECDSA").apply {
          initSign(key)
          update(bytes)
        }.sign()
        signature.encode()
      } finally {
        bytes.fill(0)
      }
    }

  /**
   * Decrypts only with a hardware-backed v2 wrapping key; v1 keys are never used here.
   */
  fun unwrapBoundSecret(envelope: String, context: ByteArray): ByteArray =
    synchronized(mutex) {
      requireHardwareIdentity()
      val store = store()
      val alias = v2Alias(store) ?: throw IOException("Trusted key lost")
      val privateKey = store.getKey(alias, null) ?: throw IOException("Device wrapping key lost")
      demand(privateKey.encoded == null, "Wrapping key must be nonexportable")
      // OAEP uses SHA-256 as its main digest and MGF1 with SHA-1, and the sender must use the same
      // parameters or doFinal fails.
      val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
      cipher.init(
        Cipher.DECRYPT_MODE,
        privateKey,
        OAEPParameterSpec(
          "SHA-256",
          "MGF1",
          MGF1ParameterSpec.SHA1,
          PSource.PSpecified.DEFAULT,
        ),
      )
      // Plaintext is SHA-256(context) followed by the 32-byte secret.
      val plaintext = cipher.doFinal(envelope.decode(512))
      try {
        // The check needs exactly 64 bytes and compares the digests in constant time; for example,
        // a 48-byte plaintext is rejected before any comparison.
        demand(
          plaintext.size == 64 && MessageDigest.isEqual(plaintext.copyOfRange(0, 32), context.digest()),
          "Device envelope context mismatch",
        )
        // The copy is returned before the finally block zeroes the decrypted buffer.
        plaintext.copyOfRange(32, 64)
      } finally {
        plaintext.fill(0)
      }
    }

  /**
   * Removes every v1 and v2 alias for this owner, so afterwards inspect returns null.
   */
  fun retire() =
    synchronized(mutex) {
      coordination.revision.incrementAndGet()
      val store = store()
      v2Alias(store)?.let(store::deleteEntry)
      store.deleteEntry(proofV2Alias)
      store.deleteEntry(wrappingAlias)
      store.deleteEntry(proofAlias)
    }

  private companion object {
    /**
     * Entries are keyed by alias prefix and never removed, so one owner always maps to the same
     * lock and counter for the life of the process.
     */
    private val states = ConcurrentHashMap<String, IdentityState>()

    private class IdentityState {
      val lock = Any()
      val revision = AtomicLong()
    }

    /**
     * Every check failure becomes an IOException carrying the given message.
     */
    private fun demand(valid: Boolean, message: String) {
      if (!valid) throw IOException(message)
    }

    private fun ByteArray.digest(): ByteArray =
      MessageDigest.getInstance("SHA-256").digest(this)

    /**
     * Each byte is masked to 0 to 255 and written as two lowercase hex digits.
     */
    private fun ByteArray.hex(): String =
      joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * URL-safe Base64 without padding or line breaks; 32 bytes encode to 43 characters.
     */
    private fun ByteArray.encode(): String =
      Base64.encodeToString(this, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /**
     * The length check of at most twice the maximum is cheap and runs before decoding; re-encoding
     * must reproduce the input, which rejects strings whose unused trailing bits are nonzero. For
     * example, a 32-byte nonce is 43 characters and passes decode(32).
     */
    private fun String.decode(maximum: Int): ByteArray {
      demand(
        length <= maximum * 2 && matches(Regex("[A-Za-z0-9_-]+")),
        "Invalid canonical public proof encoding",
      )
      val bytes = Base64.decode(this, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
      demand(bytes.size <= maximum && bytes.encode() == this, "Non-canonical public proof")
      return bytes
    }
  }
}
