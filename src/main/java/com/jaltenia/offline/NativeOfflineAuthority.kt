/*
 * Runs an offline package's lease lifecycle through one protected JSON state record.
 * prepareRequest stores a pending nonce together with boot, elapsed and wall clock readings.
 * accept checks a signed lease against that pending record and turns it into the active grant.
 * Later reads go through active(), which revalidates the grant and returns a guard that rechecks
 * time on each read. Every public method holds the identity's authority lock. All instances for
 * the same directory and package share one AuthorityRuntime, so an epoch bump from any of them
 * invalidates every outstanding guard. Once a blocked marker is written, active reads fail until a
 * new request is accepted or the package is retired.
 */
package com.jaltenia.offline

import android.content.Context
import com.jaltenia.NativeSecurityPolicy
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.text.Regex
import org.json.JSONObject

/**
 * The collaborators can be injected; by default they are the production verifier, the Android
 * clock and protected persistence scoped to this owner and binding. sessionGuard is called before
 * each gated operation, so anything it throws aborts that operation.
 */
internal class NativeOfflineAuthority(
    private val context: Context,
    val owner: OfflinePackageOwner,
    val binding: OfflinePackageBinding,
    private val verifier: OfflineLeaseVerifier = OfflineLeaseVerifier.production(),
    private val clock: NativeOfflineClock = AndroidNativeOfflineClock(context),
    private val persistence: OfflineLeasePersistence = ProtectedOfflineLeaseState(context, owner, binding),
    private val sessionGuard: () -> Unit = {},
) {
    private val identity = OfflineDeviceIdentity(owner.tenantId, owner.learnerId)
    private val lock = identity.authorityLock
    // The slot is a digest of the directory id and the package id. Two authorities for the same
    // package therefore resolve to the same runtime, epoch and lastElapsed.
    private val slot = packageSha256(packageFrame(owner.directoryId, binding.packageId))
    private val runtime = epochs.getOrPut(slot) { AuthorityRuntime() }
    // The epoch is captured once but is shared through the runtime. When accept, block or retire
    // increments it on any instance, guards issued by every instance fail their next check.
    private val epoch = runtime.revision

    init {
        // An owner whose tenant differs from the binding's tenant is rejected before any state is
        // read.
        packageDemand(owner.tenantId == binding.tenantId, "Offline authority owner mismatch")
    }

    // expectedDeviceVersion must lie in 1..2147483647. Clock readings must be non-negative, and
    // the wall clock must be strictly positive.
    fun prepareRequest(deviceId: String, expectedDeviceVersion: Long): JSONObject = synchronized(lock) {
        NativeSecurityPolicy.requireAllowed(context)
        identity.requireHardwareIdentity()
        sessionGuard()
        packageDemand(
            packageUuid(deviceId) &&
                expectedDeviceVersion in 1L..Int.MAX_VALUE.toLong() &&
                clock.boot() >= 0 &&
                clock.elapsedMillis() >= 0 &&
                clock.wallMillis() > 0,
            "Invalid native offline request",
        )
        val key = identity.inspect() ?: throw IOException("Registered device key is unavailable")
        val state = readState()
        // If the elapsed clock reads below the highest value this process has already seen, time
        // cannot be trusted and the state is blocked. The request still goes ahead, and a
        // successful accept later removes the block.
        if (runtime.lastElapsed > clock.elapsedMillis() && !state.has("blocked")) block(state, "clock-uncertain")
        // The nonce is 32 random bytes written as 64 lowercase hex characters.
        val nonce = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { byte -> "%02x".format(byte.toInt() and 255) }
        // The floor is folded forward before pending is replaced. A new request overwrites any
        // earlier pending entry, so only the latest nonce can ever be accepted.
        state.put("serverFloorMillis", currentFloor(state)).put(
            "pending",
            JSONObject()
                .put("nonce", nonce)
                .put("elapsedMillis", clock.elapsedMillis())
                .put("wallMillis", clock.wallMillis())
                .put("boot", clock.boot())
                .put("deviceKeyId", key.getString("deviceKeyId"))
                .put("deviceVersion", expectedDeviceVersion)
                .put("deviceId", deviceId),
        )
        // Discard stored media keys that do not belong to the active lease.
        persistence.retireUnusedMediaKeys(state.optJSONObject("active")?.getString("leaseId"))
        // The pending entry has to be persisted here because accept reads it back from storage,
        // not from memory.
        persistence.write(state)
        JSONObject().put("deviceId", deviceId).put("packageId", binding.packageId).put("requestNonce", nonce)
    }

    // The pending entry is removed only when its nonce matches. Cancelling a stale nonce therefore
    // leaves a newer request untouched.
    fun cancelRequest(requestNonce: String) = synchronized(lock) {
        packageDemand(packageDigest(requestNonce), "Invalid native request nonce")
        val state = readState()
        val pending = state.optJSONObject("pending")
        if (pending?.optString("nonce") == requestNonce) {
            state.remove("pending")
            persistence.write(state)
        }
    }

    fun accept(signed: JSONObject, manifest: ByteArray) = synchronized(lock) {
        NativeSecurityPolicy.requireAllowed(context)
        identity.requireHardwareIdentity()
        sessionGuard()
        val lease = verifier.verify(signed)
        packageDemand(lease.owner == owner && lease.binding == binding, "Offline lease scope substitution")
        // The manifest is parsed against the binding before any state is read or changed; the
        // resulting index is not kept.
        OfflinePackageIndex(manifest, binding)
        val state = readState()
        val pending = state.optJSONObject("pending") ?: throw IOException("Fresh native offline request missing")
        val device = identity.inspect() ?: throw IOException("Device identity was retired")
        val nowElapsed = clock.elapsedMillis()
        // Example: the pending entry recorded elapsed 5_000 and the clock now reads 65_000, so
        // deltaElapsed is 60_000. That is inside the 0..120000 window. The wall clock must also
        // have advanced by 60_000 within ±120000 ms.
        val deltaElapsed = nowElapsed - offlineInteger(pending, "elapsedMillis", 0L)
        packageDemand(
            clock.boot() >= 0 &&
                clock.boot().toLong() == offlineInteger(pending, "boot", 0L) &&
                deltaElapsed in 0..120000 &&
                abs(clock.wallMillis() - (offlineInteger(pending, "wallMillis", 0L) + deltaElapsed)) <= 120000 &&
                lease.requestNonce == offlineString(pending, "nonce") &&
                lease.deviceKeyId == device.getString("deviceKeyId") &&
                lease.deviceKeyId == offlineString(pending, "deviceKeyId") &&
                lease.deviceVersion == offlineInteger(pending, "deviceVersion"),
            "Stale/replayed offline activation or device mismatch",
        )
        // When a grant is already active, the new lease must keep the same scope and must not
        // lower the policy version. On the same device key, it must not lower the device version
        // either.
        state.optJSONObject("active")?.let { old ->
            val prior = verifier.verify(old.getJSONObject("signed"))
            packageDemand(
                prior.owner == owner &&
                    prior.binding == binding &&
                    lease.policyVersion >= prior.policyVersion &&
                    (prior.deviceKeyId != lease.deviceKeyId || lease.deviceVersion >= prior.deviceVersion),
                "Offline authority revision rollback",
            )
        }
        // Example: the lease was issued at 1_000_000, deltaElapsed is 60_000 and the stored floor
        // is 900_000, giving an activation floor of 1_060_000. If notAfterMillis is at or below
        // that value, the state is blocked as expired-response.
        val activationServerFloor = maxOf(currentFloor(state), lease.issuedAtMillis + deltaElapsed)
        if (activationServerFloor >= lease.notAfterMillis) {
            block(state, "expired-response")
            throw IOException("Offline grant expired before acceptance")
        }
        // The unwrapped secret is zeroed in the outer finally block, whether the commit succeeds
        // or fails.
        val mediaSecret = identity.unwrapBoundSecret(lease.envelope, lease.envelopeContext())
        try {
            // These two flags decide cleanup. An imported key is deleted only if the state write
            // that would reference it never happened.
            var keyInstalled = false
            var stateWritten = false
            try {
                persistence.importMediaKey(lease.leaseId, mediaSecret)
                keyInstalled = true
                // The state is deep-copied through its string form, so edits made to next never
                // touch the state that was read.
                val next = JSONObject(state.toString())
                next.remove("pending")
                next.remove("blocked")
                next.put("serverFloorMillis", activationServerFloor)
                    .put(
                        "active",
                        JSONObject()
                            .put("leaseId", lease.leaseId)
                            .put("signed", lease.signed.json())
                            .put("deviceId", offlineString(pending, "deviceId"))
                            .put("boot", clock.boot())
                            .put("elapsedMillis", nowElapsed)
                            .put("observedElapsedMillis", nowElapsed)
                            .put("wallMillis", clock.wallMillis())
                            .put("serverMillis", activationServerFloor),
                    )
                persistence.write(next)
                stateWritten = true
                // Incrementing the epoch invalidates every guard that was issued for the previous
                // grant.
                epoch.incrementAndGet()
                runtime.lastElapsed = nowElapsed
                // Retire every stored media key except the accepted lease's; a
                // failure before the state write removes the newly imported one.
                persistence.retireUnusedMediaKeys(lease.leaseId)
            } catch (error: Exception) {
                // If the write already succeeded, the active lease references the new key. That
                // key is kept even when retiring the other keys fails afterwards.
                if (keyInstalled && !stateWritten) persistence.deleteMediaKey(lease.leaseId)
                throw IOException("Native offline activation could not commit", error)
            }
        } finally {
            mediaSecret.fill(0)
        }
    }

    fun downloadGuard(): OfflinePackageReadGuard = synchronized(lock) { active().second }

    /**
     * Returns the verified active lease after revalidating the stored authority.
     */
    fun currentLease(): VerifiedOfflineLease = synchronized(lock) { active().first }

    // This returns null when the accepted record has no device id or the stored value is not a
    // UUID.
    fun progressLease(): Pair<VerifiedOfflineLease, String>? = synchronized(lock) {
        val current = active().first
        // Without a valid recorded device id the lease has no progress target.
        val accepted = readState().getJSONObject("active")
        accepted.optString("deviceId").takeIf(::packageUuid)?.let { current to it }
    }

    // The version must equal the active lease's device version, and a stored device id must match
    // id exactly.
    fun confirmProgressDevice(id: String, version: Long) = synchronized(lock) {
        val current = active().first
        packageDemand(
            packageUuid(id) && current.deviceVersion == version,
            "Progress device changed",
        )
        val state = readState()
        val active = state.getJSONObject("active")
        // A recorded device id must not change; an absent one is recorded now.
        packageDemand(!active.has("deviceId") || active.getString("deviceId") == id, "Progress device identity changed")
        if (!active.has("deviceId")) {
            active.put("deviceId", id)
            persistence.write(state)
        }
    }

    // Blocking bumps the epoch and persists the blocked marker. Every outstanding guard then
    // fails, and active reads stay refused until a new request is accepted.
    fun requireRevalidation() = synchronized(lock) { block(readState(), "current-authority-changed") }

    fun openAsset(): OfflineCipherAsset = synchronized(lock) {
        val (lease, guard) = active()
        OfflineCipherAsset.open(context, owner, binding, persistence.mediaKey(lease.leaseId) ?: throw IOException("Offline media key is unavailable"), guard)
    }

    // Policy, hardware identity, session, block marker, signature, scope, lease id and device key
    // are all rechecked on every call. A guard is handed out only after its own first check()
    // passes.
    private fun active(): Pair<VerifiedOfflineLease, OfflinePackageReadGuard> {
        NativeSecurityPolicy.requireAllowed(context)
        identity.requireHardwareIdentity()
        sessionGuard()
        val state = readState()
        packageDemand(!state.has("blocked"), "Offline time or access requires revalidation")
        val active = state.optJSONObject("active") ?: throw IOException("No accepted native offline grant")
        val lease = verifier.verify(active.getJSONObject("signed"))
        val key = identity.inspect() ?: throw IOException("Offline device identity is unavailable")
        packageDemand(
            lease.owner == owner &&
                lease.binding == binding &&
                lease.leaseId == offlineString(active, "leaseId") &&
                lease.deviceKeyId == key.getString("deviceKeyId"),
            "Stored offline owner/device changed",
        )
        persistence.mediaKey(lease.leaseId)
        val observedEpoch = epoch.get()
        val observedLifecycle = identity.lifecycleVersion()
        // Each guard tracks its own last persisted elapsed value. The value starts from the stored
        // observation and advances only when check() writes the state.
        var lastPersistedElapsed = offlineInteger(active, "observedElapsedMillis", 0L)
        // The guard captures this particular active snapshot and lease. Later replacements are
        // detected through the epoch rather than by rereading the snapshot.
        val guard = object : OfflinePackageReadGuard {
            override val lock: Any
                get() = this@NativeOfflineAuthority.lock

            override fun check() {
                synchronized(lock) {
                    NativeSecurityPolicy.requireAllowed(context)
                    sessionGuard()
                    packageDemand(
                        epoch.get() == observedEpoch &&
                            identity.lifecycleVersion() == observedLifecycle,
                        "Offline authority changed",
                    )
                    val elapsed = clock.elapsedMillis()
                    val delta = elapsed - offlineInteger(active, "elapsedMillis", 0L)
                    // Example: serverMillis is 2_000_000, the base elapsed is 10_000 and the clock
                    // now reads 40_000, so trusted time is 2_030_000. A negative delta adds
                    // nothing.
                    val trustedTime = offlineInteger(active, "serverMillis") + delta.coerceAtLeast(0)
                    // A new boot, elapsed time falling below any reading already seen, or wall
                    // clock drift of more than 120000 ms all block the state and throw.
                    if (
                        clock.boot() < 0 ||
                        clock.boot().toLong() != offlineInteger(active, "boot", 0L) ||
                        elapsed < maxOf(offlineInteger(active, "elapsedMillis", 0L), lastPersistedElapsed, runtime.lastElapsed) ||
                        abs(clock.wallMillis() - (offlineInteger(active, "wallMillis", 0L) + delta)) > 120000
                    ) {
                        block(readState(), "clock-uncertain")
                        throw IOException("Offline clock uncertain; reconnect required")
                    }
                    // Expiry is judged only on trusted server-derived time, never on the wall
                    // clock.
                    if (trustedTime >= lease.notAfterMillis) {
                        block(readState(), "expired")
                        throw IOException("Offline grant expired")
                    }
                    runtime.lastElapsed = elapsed
                    // Durable time progression stays bounded. It may persist only
                    // the proven server floor, and only if no replacement/block won
                    // while this freshness guard was unlocked.
                    if (elapsed - lastPersistedElapsed >= 30_000) {
                        val durable = readState()
                        val accepted = durable.getJSONObject("active")
                        packageDemand(
                            accepted.getString("leaseId") == lease.leaseId && !durable.has("blocked"),
                            "Offline authority changed",
                        )
                        accepted.put("observedElapsedMillis", elapsed)
                        durable.put("serverFloorMillis", maxOf(currentFloor(durable), trustedTime))
                        persistence.write(durable)
                        lastPersistedElapsed = elapsed
                    }
                }
            }
        }
        guard.check()
        return lease to guard
    }

    private fun readState(): JSONObject {
        // When nothing has been stored yet, the state starts at version 2 with a floor of 0.
        val state = persistence.read() ?: JSONObject().put("version", 2).put("serverFloorMillis", 0)
        packageDemand(offlineInteger(state, "version") == 2L, "Unsupported protected offline state")
        offlineInteger(state, "serverFloorMillis", 0L)
        return state
    }

    // Example: the declared floor is 5_000_000, serverMillis is 4_900_000 and 200_000 ms have
    // elapsed, giving 5_100_000. After a reboot, a boot mismatch or a negative delta stops the
    // elapsed time from being trusted, and the result is 5_000_000.
    private fun currentFloor(state: JSONObject): Long {
        val declared = offlineInteger(state, "serverFloorMillis", 0L)
        val active = state.optJSONObject("active") ?: return declared
        val serverAtBase = offlineInteger(active, "serverMillis")
        val deltaElapsed = clock.elapsedMillis() - offlineInteger(active, "elapsedMillis", 0L)
        if (clock.boot() < 0 || clock.boot().toLong() != offlineInteger(active, "boot", 0L) || deltaElapsed < 0) {
            return maxOf(declared, serverAtBase)
        }
        return maxOf(declared, serverAtBase + deltaElapsed)
    }

    // Blocking also drops any pending request, so a response that arrives later cannot be
    // accepted. The floor is advanced before the block is persisted.
    private fun block(state: JSONObject, reason: String) {
        epoch.incrementAndGet()
        state.remove("pending")
        state.put("serverFloorMillis", currentFloor(state))
            .put("blocked", reason)
        persistence.write(state)
    }

    fun retire() = synchronized(lock) {
        epoch.incrementAndGet()
        // Resetting lastElapsed to -1 stops a later authority for this slot from comparing against
        // readings taken under the retired grant.
        runtime.lastElapsed = -1
        // The protected state is destroyed before any file is removed. If a later file check
        // fails, the files already deleted stay gone.
        persistence.destroy()
        val directory = OfflinePackageFiles.directory(context, owner, binding.packageId)
        directory.listFiles().orEmpty().also { files ->
            packageDemand(
                files.size <= 16400,
                "Offline retirement inventory exceeds bounds",
            )
        }.forEach { file ->
            val legacyUnpartitioned = Regex("""([0-9]{1,4})\.(chunk|part)""").matchEntire(file.name)
            val ordinaryChunk = legacyUnpartitioned?.groupValues?.get(1)?.toInt()
            // Only the fixed manifest and completion files, plus files named "<digits>.chunk" or
            // "<digits>.part" numbered below 8192, are allowed.
            val valid = file.name in setOf("manifest.json", "manifest.json.part", ".complete", ".complete.part") ||
                // Besides the fixed package files, only numbered chunks below 8192 are accepted.
                (ordinaryChunk != null && ordinaryChunk in 0 until 8192)
            packageDemand(
                valid &&
                    file.canonicalFile.parentFile == directory.canonicalFile &&
                    file.isFile,
                "Unknown offline retirement artifact",
            )
            packageDemand(file.delete(), "Offline retirement incomplete")
        }
        if (directory.exists()) packageDemand(directory.delete(), "Offline package directory retirement incomplete")
        val ownerDir = directory.parentFile!!
        // The owner directory is removed only once it is completely empty.
        if (ownerDir.isDirectory && ownerDir.listFiles()?.isEmpty() == true) {
            packageDemand(ownerDir.delete(), "Offline owner directory retirement incomplete")
        }
        Unit
    }
    // revision is the shared epoch. lastElapsed is the highest elapsed reading seen in this
    // process, where -1 means no reading has been taken yet.
    private class AuthorityRuntime {
        val revision = AtomicLong()
        var lastElapsed = -1L
    }
    private companion object {
        /**
         * The map is process-wide, so runtimes outlive the individual authority instances that
         * created them.
         */
        val epochs = ConcurrentHashMap<String, AuthorityRuntime>()
    }
}
