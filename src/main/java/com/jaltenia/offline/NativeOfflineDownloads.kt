/*
 * Manages the signed-in learner's offline lesson downloads. It restores and refreshes the learner
 * session, discovers and requests server-generated packages, then downloads and installs them
 * under a signed lease. It also keeps saved entries, playback progress and resume positions in
 * step with the server. Account-bound operations capture the current account id and the
 * `generation` counter when they start, and re-check both through `guard` after each slow step, so
 * work begun for one learner cannot finish after a suspension or account switch. `suspend` ends a
 * session and `refreshSession` is the only path that installs a new account. A server resume is
 * applied only while no playback history writer is open for the same download directory.
 */
package com.jaltenia.offline

import android.content.Context
import android.net.ConnectivityManager
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/*
 * Declares a process-wide lock and a mutable map from string keys to object sets.
 */
internal val sharedHistoryLock = Any()
internal val sharedHistoryWriters = mutableMapOf<String, MutableSet<Any>>()

/**
 * The default `progressConnected` reports true only when the `ConnectivityManager` service exists
 * and has an active network. A missing service therefore counts as offline.
 */
internal class NativeOfflineDownloads(
    private val context: Context,
    private val http: OfflineNativeTransport = NativeOfflineHttp.production(),
    private val verifier: OfflineLeaseVerifier = OfflineLeaseVerifier.production(),
    private val progressConnected: () -> Boolean = {
        context.getSystemService(ConnectivityManager::class.java)
            ?.activeNetwork != null
    },
) {
    // Persistent list of saved download entries. Every reader filters it by `owner.learnerId`,
    // because it can hold entries of accounts that are not current.
    private val catalog = NativeOfflineCatalog(context)
    // Stores the account JSON written by `refreshSession` and read back by `restore`. `suspend`
    // destroys it.
    private val session = NativeOfflineSessionStore(context)
    // Session epoch that only `suspend` increments. For example, an operation that captured 3
    // fails its `guard` once a suspension moves the counter to 4, even if the same learner signs
    // in again.
    private val generation = AtomicLong()
    // Serializes suspension, session commit, the writer maps and resume application, so none of
    // them sees a half-finished account change.
    private val sessionLock = Any()
    // Id of the account most recently suspended, kept while `account` is null. This lets repeated
    // suspension, outbox invalidation and account-switch detection still target it. A successful
    // `refreshSession` resets it to null.
    private var lastSuspended: String? = null
    // Cancel flag of the download currently running, if any. `cancel` sets it and `download`
    // clears it only if it still holds its own flag.
    @Volatile private var transfer: AtomicBoolean? = null
    // Restored during construction, which relies on `session` being initialized on an earlier
    // line. It is null when nothing valid is stored.
    @Volatile private var account: NativeOfflineAccount? = restore()
    // Created on first use. The outbox reads the account id lazily, asks `admitProgress` whether
    // an event still matches its download, and can end the session through `suspendIfMatches`.
    private val progress: NativeProgressOutbox by lazy {
        NativeProgressOutbox(
            context, http, { account?.id }, ::admitProgress,
            { id -> suspendIfMatches(id) }, progressConnected,
        )
    }
    // Canonical no-backup directory used as the prefix of every shared history scope key.
    private val historyRoot = context.noBackupFilesDir.canonicalPath
    // Maps an entry id to the token of its newest playback history writer. A writer whose token is
    // no longer mapped here is refused by the progress guard.
    private val historyWriters = mutableMapOf<String, Any>()
    // Maps a download directory id to the token of the writer allowed to send progress to the
    // server outbox.
    private val progressWriters = mutableMapOf<String, Any>()

    // Entries with the same `directoryId` share one scope, so an open writer for any of them
    // blocks resume imports for all of them.
    private fun historyScope(entry: NativeDownloadEntry): String = "$historyRoot/${entry.owner.directoryId}"

    /** Captures the current account id with a guard that fails once the session changes. */
    fun captureIntent(): Pair<String, () -> Unit> {
        // Throws `IOException` when no account is held, so no guard is ever built for a missing
        // session.
        val held = current()
        val epoch = generation.get()
        // The guard closes over the id and epoch captured here. It keeps passing only until the
        // next suspension or account change.
        return held.id to { guard(held.id, epoch) }
    }

    /** Returns the session guard of [captureIntent]. */
    fun intentGuard(): () -> Unit = captureIntent().second

    /** Suspends the session only when it still belongs to the expected account. */
    fun suspendIfMatches(expectedAccountId: String): String? = synchronized(sessionLock) {
        // Falls back to `lastSuspended`, so a repeat call for an account that is already suspended
        // runs `suspend` again. Any other id returns null and changes nothing.
        val id = account?.id ?: lastSuspended
        if (id == expectedAccountId) suspend() else null
    }

    // Any read or parse failure yields null, which leaves the object signed out. A stored session
    // whose version is not 2 is treated the same way.
    private fun restore(): NativeOfflineAccount? = try {
        session.read()
            ?.also { packageDemand(offlineInteger(it, "version") == 2L, "Unsupported native session") }
            ?.let(::parseAccount)
    } catch (_: Exception) { null }

    private fun parseAccount(value: JSONObject): NativeOfflineAccount {
        val id = offlineString(value, "id"); val name = offlineString(value, "name")
        // The id must start with a letter or digit and be 1 to 120 characters from the listed set.
        // The name may be at most 240 characters.
        packageDemand(id.matches(Regex("[A-Za-z0-9][A-Za-z0-9_.:-]{0,119}")) && name.length <= 240, "Invalid native account")
        return NativeOfflineAccount(id, name)
    }

    private fun current(): NativeOfflineAccount = account ?: throw IOException("Current native account unavailable")
    private fun guard(accountId: String, epoch: Long) {
        // Fails both when the account differs and when a suspension happened in between, even one
        // followed by a sign-in of the same id.
        packageDemand(account?.id == accountId && generation.get() == epoch, "Native account changed")
    }
    /** Cancels the running download and the native transport. */
    fun cancel() {
        // Raising the flag makes the running download's next `ownerWork` check fail. The transport
        // cancel interrupts a request already in flight.
        transfer?.set(true); http.cancel()
    }

    /** Invalidates the current account's outboxes and session; returns the suspended account id. */
    fun suspend(): String? = synchronized(sessionLock) {
        // Each outbox is invalidated for the current account or, when none is held, for
        // `lastSuspended`. This lets a second call still reach the same id.
        progressSync().invalidateAccount(account?.id ?: lastSuspended)
        NativeReadOutbox.production(context).invalidateAccount(account?.id ?: lastSuspended)
        NativeLibrarySync.production(context).invalidateAccount(account?.id ?: lastSuspended)
        NativeInboxSync.production(context).invalidateAccount(account?.id ?: lastSuspended)
        // `previous` is remembered so that `lastSuspended` survives the null assignment to
        // `account` below.
        val previous = account?.id ?: lastSuspended
        lastSuspended = previous
        // Bumping the generation makes every captured guard fail from now on, including guards
        // held by running downloads and recorders.
        generation.incrementAndGet(); account = null
        // Clearing the maps makes any open recorder's token stale. Its later calls then fail the
        // history-writer demand and skip the server record.
        historyWriters.clear(); progressWriters.clear()
        // Stops the running transfer, cancels background jobs and deletes the stored session, so
        // `restore` on a new instance finds nothing.
        cancel()
        OfflineAccessJobs.cancel(context)
        session.destroy()
        previous
    }

    /** Removes the outboxes and downloads that belong to the given account. */
    fun clearAccountFiles(
        accountId: String?,
        continueWork: () -> Unit = {},
    ) {
        // A null id returns immediately, without calling `continueWork` or touching any store.
        val id = accountId ?: return
        // `continueWork` runs before every step, so a caller such as a background job can abort
        // between clearing one outbox and the next.
        continueWork(); progressSync().clearAccount(id)
        continueWork(); NativeReadOutbox.production(context).clearAccount(id)
        continueWork(); NativeLibrarySync.production(context).clearAccount(id)
        continueWork(); NativeInboxSync.production(context).clearAccount(id)
        // Every catalog entry owned by the id is retired, which also removes its progress outbox
        // data and catalog record.
        catalog.read().filter { it.owner.learnerId == id }.forEach {
            continueWork()
            retire(it)
        }
    }

    // Fetches the server session and commits it as the current account. A non-learner answer ends
    // the session with 401. A different learner suspends and clears the previous account first.
    // Downloads of any other learner are retired before the commit.
    fun refreshSession(continueWork: () -> Unit = {}): NativeOfflineAccount {
        // The fence captured before the request lets late responses be detected. A suspension
        // while the request was in flight moves `generation` past it.
        continueWork(); var fence = generation.get()
        val body = JSONObject(String(request("/api/v1/learner/authentication/session"), Charsets.UTF_8))
        continueWork()
        if (body.optString("actorType") != "learner") {
            // Suspends only if nothing else suspended meanwhile, so an outdated rejection cannot
            // end a newer session.
            synchronized(sessionLock) { if (generation.get() == fence) suspend() }
            throw OfflineHttpFailure(401)
        }
        val learner = body.getJSONObject("learnerAccount")
        val fresh = parseAccount(
            JSONObject()
                .put("id", offlineString(learner, "id"))
                .put("name", offlineString(learner, "displayName")),
        )
        // Rejects a response that arrived after a suspension, before it can replace anything.
        packageDemand(generation.get() == fence, "Late native session response")
        val replaced = account?.id ?: lastSuspended
        // An account switch first suspends the old account under the lock. It then moves the fence
        // to the new generation, so the commit below still passes, and clears the old files
        // outside the lock.
        if (replaced != null && replaced != fresh.id) {
            val replacedId = synchronized(sessionLock) {
                continueWork(); packageDemand(generation.get() == fence, "Late native session")
                suspend().also { fence = generation.get() }
            }
            clearAccountFiles(replacedId, continueWork)
        }
        // Removes leftover downloads of any other learner. This also covers entries whose account
        // was never recorded in `lastSuspended`.
        catalog.read().filter { it.owner.learnerId != fresh.id }.forEach { continueWork(); retire(it) }
        synchronized(sessionLock) {
            continueWork()
            packageDemand(generation.get() == fence, "Native session changed before commit")
            // The version 2 written here is the only version `restore` accepts.
            session.write(JSONObject().put("version", 2).put("id", fresh.id).put("name", fresh.name))
            account = fresh; lastSuspended = null
        }
        return fresh
    }

    // The owner guard ties every authority operation to the entry's learner and to the given
    // epoch. Without an epoch argument it uses the generation at creation time.
    private fun authority(
        entry: NativeDownloadEntry,
        epoch: Long = generation.get(),
    ): NativeOfflineAuthority = NativeOfflineAuthority(
        context, entry.owner, entry.binding, verifier,
        sessionGuard = { guard(entry.owner.learnerId, epoch) },
    )

    // The default response cap is 256 KiB (262144 bytes). A 401 suspends the session only when the
    // generation still equals the one captured before the call. A stale rejection therefore cannot
    // end a newer session. The failure is always rethrown.
    private fun request(path: String, body: JSONObject? = null, maximum: Int = 256 * 1024): ByteArray {
        val epoch = generation.get()
        try {
            return http.request(path, body, maximum)
        } catch (failed: OfflineHttpFailure) {
            if (failed.status == 401) {
                synchronized(sessionLock) { if (generation.get() == epoch) suspend() }
            }
            throw failed
        }
    }
    private fun root(owner: OfflinePackageOwner): String = "/api/v1/portal/tenants/${owner.tenantId}/courses/${owner.courseId}/lessons/${owner.lessonId}/offline"

    // Needs a local device identity for the tenant and learner. It then requires exactly one
    // server device that is active, on the android platform and has the same `deviceKeyId`. It
    // returns that device's UUID id and its version, capped at the Int maximum.
    private fun device(owner: OfflinePackageOwner): Pair<String, Long> {
        val identity = OfflineDeviceIdentity(owner.tenantId, owner.learnerId).inspect()
            ?: throw OfflineDeviceRequired()
        val response = JSONObject(String(request("/api/v1/learner/tenants/${owner.tenantId}/offline/devices"), Charsets.UTF_8))
        val devices = response.getJSONArray("items")
        // A list longer than 200 items is rejected before any matching is done.
        packageDemand(devices.length() <= 200, "Device list exceeds bounds")
        val matches = (0 until devices.length()).map { devices.getJSONObject(it) }.filter {
            it.optString("deviceKeyId") == identity.getString("deviceKeyId") &&
                    it.optString("status") == "active" && it.optString("platform") == "android"
        }
        // Both no match and several matches count as an unregistered device.
        if (matches.size != 1) throw OfflineDeviceRequired()
        val deviceId = offlineString(matches.single(), "id")
        packageDemand(packageUuid(deviceId), "Invalid registered device")
        return deviceId to offlineInteger(matches.single(), "version", maximum = 2147483647L)
    }

    // Lists at most four package choices for the current learner's device, reduced to id, quality
    // and download size. Each item must also parse as a full binding.
    fun choices(tenantId: String, courseId: String, lessonId: String): JSONArray {
        val held = current(); val fence = generation.get()
        val owner = OfflinePackageOwner(tenantId, held.id, courseId, lessonId)
        val (deviceId, _) = device(owner)
        val items = JSONArray(String(request("${root(owner)}/packages/discovery", JSONObject().put("deviceId", deviceId)), Charsets.UTF_8))
        // The guard after the network call rejects an answer that arrived after the session
        // changed.
        guard(held.id, fence); packageDemand(items.length() <= 4, "Package choices exceed bounds")
        val result = JSONArray()
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index); val binding = binding(owner, item)
            result.put(JSONObject().put("id", binding.packageId).put("qualityId", binding.qualityId)
                .put("downloadBytes", offlineInteger(item, "downloadBytes", maximum = 8592162816L)))
        }
        return result
    }

    // Builds the binding that ties a download to one asset revision, content fingerprint, package
    // id, quality and manifest digest.
    private fun binding(owner: OfflinePackageOwner, value: JSONObject): OfflinePackageBinding = OfflinePackageBinding(
        owner.tenantId, offlineString(value, "assetId"),
        offlineInteger(value, "sourceRevision", maximum = 2147483647L), offlineString(value, "contentFingerprint"),
        offlineString(value, "id"), offlineString(value, "qualityId"), offlineString(value, "manifestSha256"),
    )

    // Asks which qualities the server can generate for this lesson on this device, with a
    // 4096-byte response cap. The body must contain exactly the `qualityIds` key. Each value must
    // be a known quality string, and duplicates are refused: ["720p","720p"] fails when the second
    // `add` returns false.
    fun generationOptions(tenantId: String, courseId: String, lessonId: String): JSONObject {
        val held = current(); val fence = generation.get()
        val owner = OfflinePackageOwner(tenantId, held.id, courseId, lessonId)
        val (deviceId, _) = device(owner); guard(held.id, fence)
        val body = JSONObject(String(request(
            "${root(owner)}/packages/generation/options", JSONObject().put("deviceId", deviceId),
            4096,
        ), Charsets.UTF_8))
        guard(held.id, fence)
        packageDemand(
            body.keys().asSequence().toSet() == setOf("qualityIds"),
            "Invalid generation catalog fields",
        )
        val qualities = body.getJSONArray("qualityIds")
        packageDemand(qualities.length() <= 4, "Generation choices exceed bounds")
        val unique = mutableSetOf<Any>(); val result = JSONArray()
        for (index in 0 until qualities.length()) {
            val quality = qualities.get(index)
            packageDemand(
                quality is String && quality in offlineGenerationQualities && unique.add(quality),
                "Invalid generation quality",
            )
            result.put(JSONObject().put("qualityId", quality))
        }
        guard(held.id, fence)
        return JSONObject().put("available", true).put("items", result)
    }

    // Reads the state of a generation request without creating one.
    fun generationStatus(
        tenantId: String,
        courseId: String,
        lessonId: String,
        qualityId: String,
    ): JSONObject = generationCall(tenantId, courseId, lessonId, qualityId, create = false)

    // Asks the server to start generating the given quality. The answer has the same shape as a
    // status read.
    fun requestGeneration(
        tenantId: String,
        courseId: String,
        lessonId: String,
        qualityId: String,
    ): JSONObject = generationCall(tenantId, courseId, lessonId, qualityId, create = true)

    // Both generation paths use one check. The requested quality must be known before any network
    // call. The answer must echo that quality with a known state. Its fields must be exactly
    // `qualityId` and `state`, plus `packageId` only when the state is ready. For example, a
    // queued answer that carries a `packageId` is refused.
    private fun generationCall(
        tenantId: String,
        courseId: String,
        lessonId: String,
        qualityId: String,
        create: Boolean,
    ): JSONObject {
        packageDemand(qualityId in offlineGenerationQualities, "Invalid requested generation quality")
        val held = current(); val fence = generation.get()
        val owner = OfflinePackageOwner(tenantId, held.id, courseId, lessonId)
        val (deviceId, _) = device(owner); guard(held.id, fence)
        val item = JSONObject(String(
            request(
                "${root(owner)}/packages/generation${if (create) "" else "/status"}",
                JSONObject().put("deviceId", deviceId).put("qualityId", qualityId), 4096,
            ), Charsets.UTF_8,
        ))
        guard(held.id, fence)
        val state = offlineString(item, "state")
        packageDemand(
            state in setOf("queued", "processing", "ready", "unavailable") &&
                offlineString(item, "qualityId") == qualityId,
            "Generation selection changed",
        )
        val expectedFields = if (state == "ready") setOf("qualityId", "state", "packageId") else
            setOf("qualityId", "state")
        packageDemand(item.keys().asSequence().toSet() == expectedFields, "Unexpected generation fields")
        val result = JSONObject().put("qualityId", qualityId).put("state", state)
        if (state == "ready") {
            val packageId = offlineString(item, "packageId")
            packageDemand(packageUuid(packageId), "Invalid ready package")
            result.put("packageId", packageId)
        }
        guard(held.id, fence)
        return result
    }

    // Downloads and installs one package chosen by id, reporting progress per chunk. It fails as
    // soon as the session changes or the cancel flag is raised, and on failure it cancels the
    // lease request it registered.
    fun download(
        tenantId: String, courseId: String, lessonId: String, packageId: String,
        courseTitle: String, lessonTitle: String, canceledSignal: AtomicBoolean? = null,
        progress: (JSONObject) -> Unit,
    ): JSONObject {
        val held = current(); val fence = generation.get()
        val owner = OfflinePackageOwner(tenantId, held.id, courseId, lessonId)
        packageDemand(
            packageUuid(packageId) && courseTitle.length <= 240 && lessonTitle.length <= 240,
            "Invalid download selection",
        )
        // A caller-supplied flag lets the caller cancel. Publishing it in `transfer` lets `cancel`
        // and `suspend` stop this download too.
        val canceled = canceledSignal ?: AtomicBoolean()
        transfer = canceled
        var authority: NativeOfflineAuthority? = null; var requestNonce: String? = null
        // Runs between every step and inside every chunk fetch, turning both an account change and
        // cancellation into a failure.
        fun ownerWork() {
            guard(held.id, fence); packageDemand(!canceled.get(), "Native download canceled")
        }
        try {
            ownerWork()
            val (deviceId, deviceRevision) = device(owner); ownerWork()
            val choices = JSONArray(String(request("${root(owner)}/packages/discovery", JSONObject().put("deviceId", deviceId)), Charsets.UTF_8))
            packageDemand(choices.length() <= 4, "Package choices exceed bounds")
            // `singleOrNull` also yields null when several items share the id, so duplicates fail
            // the same way as an absent package.
            val selection = (0 until choices.length()).map { choices.getJSONObject(it) }
                .singleOrNull { it.optString("id") == packageId } ?: throw IOException("Current download selection unavailable")
            val owned = NativeDownloadEntry(owner, binding(owner, selection), courseTitle, lessonTitle)
            ownerWork()
            // The entry is saved before the lease is requested, so a failure later still leaves a
            // catalog entry. That entry shows up as needing validation in `snapshot`.
            catalog.save(owned); reconcileBackground()
            val handle = authority(owned, fence); authority = handle
            // The nonce is kept outside the try scope so the catch block can cancel this exact
            // pending request.
            val register = handle.prepareRequest(deviceId, deviceRevision); requestNonce = register.getString("requestNonce")
            val signedSession = JSONObject(String(request("${root(owner)}/leases", register, 16384), Charsets.UTF_8)); ownerWork()
            val maximumManifest = 2 * 1024 * 1024
            val provisionalDirectory = OfflinePackageFiles.directory(context, owner, packageId)
            // A manifest already on disk is reused only if it parses as an index for this binding.
            // Any failure falls back to a fresh fetch of up to 2 MiB.
            val cachedManifest = try {
                readOfflinePrivateFile(provisionalDirectory, "manifest.json", maximumManifest)
                    .also { OfflinePackageIndex(it, owned.binding) }
            } catch (_: Exception) { null }
            val manifestRequest = JSONObject().put("deviceId", deviceId).put("requestNonce", requestNonce)
            val manifest = cachedManifest
                ?: request("${root(owner)}/packages/$packageId/manifest", manifestRequest, maximumManifest)
            // The signed lease and the manifest are accepted together after a final owner check,
            // before any chunk is written.
            ownerWork(); handle.accept(signedSession, manifest)
            val lease = handle.downloadGuard()
            // Wraps the lease guard so every installer check also runs `ownerWork`. Cancellation
            // and account change therefore stop the install at its next check.
            val transferLease = object : OfflinePackageReadGuard {
                override val lock: Any get() = lease.lock
                override fun check() { ownerWork(); lease.check() }
            }
            val totalChunks = OfflinePackageIndex(manifest, owned.binding).chunks.size
            // For each chunk the installer fetches, progress is reported before the request, so
            // `completedChunks` equals the index being fetched. Each chunk response is capped at 1
            // MiB plus 16 bytes (1048592).
            val result = OfflinePackageInstaller(context).install(owner, owned.binding, manifest, transferLease) { index ->
                ownerWork()
                progress(
                    JSONObject().put("accountId", held.id).put("tenantId", tenantId)
                        .put("courseId", courseId).put("lessonId", lessonId).put("packageId", packageId)
                        .put("id", owned.id).put("state", "downloading").put("completedChunks", index)
                        .put("totalChunks", totalChunks),
                )
                val bytes = request("${root(owner)}/packages/$packageId/chunks/$index", manifestRequest, 1024 * 1024 + 16)
                ownerWork(); ByteArrayInputStream(bytes)
            }; ownerWork()
            return JSONObject().put("id", owned.id).put("downloadedChunks", result.downloadedChunks)
                .put("reusedChunks", result.reusedChunks).put("downloadedCipherBytes", result.downloadedCipherBytes)
        } catch (failure: Exception) {
            // Cancelling the pending request is best effort. Its own failure is ignored so that
            // the original failure is the one rethrown.
            val nonce = requestNonce; val pending = authority
            if (nonce != null && pending != null) {
                try { pending.cancelRequest(nonce) } catch (_: Exception) {}
            }
            throw failure
        }
        finally { if (transfer === canceled) transfer = null }
    }

    /** Checks each saved download's access with the server and applies the answer. */
    fun syncSaved(continueWork: () -> Unit = {}) {
        // Errors other than 401 from the access call are handled per entry. A 401 stops the whole
        // loop after `request` has suspended the session.
        val held = current(); val epoch = generation.get()
        for (entry in catalog.read().filter { it.owner.learnerId == held.id }) {
            continueWork(); guard(held.id, epoch)
            val auth = authority(entry, epoch)
            // Entries without a readable lease are skipped, because there is no request nonce to
            // present.
            val heldLease = try { auth.currentLease() } catch (_: Exception) { continue }
            // When the device is no longer registered, the download is marked as needing
            // revalidation rather than removed.
            val deviceIdentity = try { device(entry.owner) } catch (_: OfflineDeviceRequired) {
                continueWork(); guard(held.id, epoch); auth.requireRevalidation(); continue
            }
            continueWork(); guard(held.id, epoch)
            try {
                request(
                    "${root(entry.owner)}/packages/${entry.binding.packageId}/access",
                    JSONObject().put("deviceId", deviceIdentity.first).put("requestNonce", heldLease.requestNonce),
                    1024,
                )
                continueWork(); guard(held.id, epoch)
                // A successful access check records the device id and version for later progress
                // uploads.
                auth.confirmProgressDevice(deviceIdentity.first, deviceIdentity.second)
            } catch (failure: OfflineHttpFailure) {
                // 401 propagates at once. Any status besides 401, 403, 404 and 409 is rethrown
                // after the guard and aborts the remaining entries.
                if (failure.status == 401) throw failure; continueWork(); guard(held.id, epoch)
                when (failure.status) {
                    // Forbidden removes the download, a conflict requires revalidation,
                    // not found is left as is.
                    403 -> retire(entry)
                    409 -> auth.requireRevalidation()
                    404 -> Unit
                    else -> throw failure
                }
            }
        }
    }

    // The id must pass `packageDigest`, and exactly one catalog entry with it must belong to the
    // current account. Otherwise this throws.
    fun entry(id: String): NativeDownloadEntry {
        packageDemand(packageDigest(id), "Invalid offline selection")
        return catalog.read().singleOrNull { it.id == id && it.owner.learnerId == current().id }
            ?: throw IOException("Owned offline download not found")
    }

    // Returns the authority only after `openAsset` succeeds, so a caller never receives one it
    // cannot play.
    fun playable(id: String): NativeOfflineAuthority = authority(entry(id)).also { it.openAsset() }

    // Opens a recorder that stores playback progress locally and, while allowed, queues it for the
    // server. Opening a second recorder for the same entry or directory takes over from the first.
    fun progressWriter(id: String): NativeProgressRecorder = synchronized(sessionLock) {
        val epoch = generation.get()
        val selected = entry(id); guard(selected.owner.learnerId, epoch)
        // The lease is captured once at open. A null lease means this recorder never sends
        // progress to the server outbox.
        val startupLease = try { authority(selected, epoch).progressLease() } catch (_: Exception) { null }
        val token = Any()
        // The new token replaces any older one, so the previous recorder's local writes start
        // failing and its server records stop.
        historyWriters[id] = token
        progressWriters[selected.owner.directoryId] = token
        // Adding the token to the shared set blocks resume imports for this scope until `close`
        // removes it.
        synchronized(sharedHistoryLock) {
            sharedHistoryWriters
                .getOrPut(historyScope(selected)) { mutableSetOf() }.add(token)
        }
        object : NativeProgressRecorder {
            override fun invoke(position: Long, duration: Long, completed: Boolean) =
                synchronized(sessionLock) {
                    // The guard lambda makes the local write fail after an account change or once
                    // a newer writer has taken over this entry.
                    catalog.progress(selected, position, duration, completed) {
                        guard(selected.owner.learnerId, epoch)
                        packageDemand(historyWriters[id] === token, "Playback history writer was replaced")
                    }
                    // Server progress is queued only while this recorder still owns its directory
                    // and the current lease has the same id and device as at open. Failures there
                    // are swallowed, so local progress is still kept.
                    if (startupLease != null && progressWriters[selected.owner.directoryId] === token) {
                        try {
                            val current = authority(selected, epoch).progressLease()
                            if (current != null && current.first.leaseId == startupLease.first.leaseId &&
                                current.second == startupLease.second) {
                                progressSync().record(
                                    selected, startupLease.first, startupLease.second, position,
                                    duration, completed,
                                )
                            }
                        } catch (_: Exception) { Unit }
                    }
                }
            /**
             * Removes only this recorder's own tokens, leaving a newer writer's registration in
             * place. An empty scope set is dropped so the map does not grow.
             */
            override fun close() = synchronized(sessionLock) {
                if (historyWriters[id] === token) historyWriters.remove(id)
                if (progressWriters[selected.owner.directoryId] === token) {
                    progressWriters.remove(selected.owner.directoryId)
                }
                synchronized(sharedHistoryLock) {
                    val key = historyScope(selected)
                    sharedHistoryWriters[key]?.remove(token)
                    if (sharedHistoryWriters[key]?.isEmpty() == true) {
                        sharedHistoryWriters.remove(key)
                    }
                }
            }
        }
    }

    // A manual import, which applies the server position even when its revision equals the stored
    // one.
    fun resumeFromServer(id: String): JSONObject = importResume(id, automatic = false) {}

    private fun importResume(
        id: String,
        automatic: Boolean,
        continueWork: () -> Unit,
    ): JSONObject {
        // Imports the server resume position for one entry. It checks access with the server
        // first, validates the answer against the entry's asset and revision, and then commits it
        // only while no history writer is open.
        continueWork()
        val epoch = generation.get(); val entry = entry(id); guard(entry.owner.learnerId, epoch)
        // The resume capture runs only while no history writer is open. Its returned fence is
        // handed to `commitResume` later, tying the commit to this capture.
        val appCurrentFence = synchronized(sessionLock) {
            withResumeIdle(entry) {
                authority(entry, epoch).openAsset()
                progressSync().captureResume(entry, automatic)
            }
        }
        val owner = authority(entry, epoch)
        val heldLease = owner.currentLease(); val deviceId = device(entry.owner)
        try {
            request(
                "${root(entry.owner)}/packages/${entry.binding.packageId}/access",
                JSONObject().put("deviceId", deviceId.first).put("requestNonce", heldLease.requestNonce),
                1024,
            )
        } catch (failure: OfflineHttpFailure) {
            // 403 retires the download and 409 marks it for revalidation. Every failure is
            // rethrown, so no resume is applied.
            guard(entry.owner.learnerId, epoch)
            // Forbidden removes the download; a conflict requires revalidation.
            if (failure.status == 403) retire(entry)
            else if (failure.status == 409) owner.requireRevalidation()
            throw failure
        }
        continueWork(); guard(entry.owner.learnerId, epoch)
        // The learner id in the query makes the server answer only for the owner of this download.
        val server = JSONObject(String(request(
            "/api/v1/portal/tenants/${entry.owner.tenantId}/courses/${entry.owner.courseId}/lessons/" +
                "${entry.owner.lessonId}/resume?expectedLearnerAccountId=${entry.owner.learnerId}",
            maximum = 4096,
        ), Charsets.UTF_8))
        continueWork(); guard(entry.owner.learnerId, epoch)
        offlineJsonFields(
            server,
            setOf("learnerAccountId", "courseId", "lessonId", "videoId", "sourceRevision", "progress"),
        )
        // The answer must describe this learner, lesson, video and source revision. A resume for a
        // re-encoded or replaced video is therefore refused.
        packageDemand(
            offlineString(server, "learnerAccountId") == entry.owner.learnerId &&
                offlineString(server, "courseId") == entry.owner.courseId &&
                offlineString(server, "lessonId") == entry.owner.lessonId &&
                offlineString(server, "videoId") == entry.binding.assetId &&
                offlineInteger(server, "sourceRevision", maximum = 2147483647L) == entry.binding.sourceRevision,
            "Remote resume source changed",
        )
        // A null progress object is reported as a 409 conflict, which `syncResume` treats as
        // settled.
        if (server.isNull("progress")) throw OfflineHttpFailure(409)
        val progress = server.getJSONObject("progress")
        offlineJsonFields(progress, setOf("positionMillis", "durationMillis", "completed", "revision"))
        // Duration may be at most seven days in milliseconds (604800000), and the position must
        // lie between 0 and that duration. For example, duration 600000 with position 700000 is
        // refused.
        val duration = offlineInteger(progress, "durationMillis", maximum = 7L * 24 * 60 * 60 * 1000)
        val position = offlineInteger(progress, "positionMillis", 0L, duration)
        val revision = offlineInteger(progress, "revision", maximum = 2147483647L)
        packageDemand(progress.get("completed") is Boolean, "Invalid remote completion")
        synchronized(sessionLock) {
            // Applies the server position only while no playback history writer is open.
            withResumeIdle(entry) {
                continueWork(); guard(entry.owner.learnerId, epoch)
                packageDemand(
                    owner.currentLease().leaseId == heldLease.leaseId,
                    "Offline permission changed during resume",
                )
                owner.openAsset()
                // Revision may stay equal but never go below the stored one. For example, stored 5
                // with server 4 fails.
                packageDemand(
                    revision >= entry.serverResumeRevision,
                    "Server resume revision moved backwards",
                )
                // Automatic sync skips an unchanged revision, so it never overwrites local
                // progress with a position already applied.
                if (automatic && revision == entry.serverResumeRevision) return@withResumeIdle
                progressSync().commitResume(appCurrentFence) {
                    catalog.resume(
                        entry, position, duration, progress.getBoolean("completed"), revision,
                    ) { guard(entry.owner.learnerId, epoch) }
                }
            }
        }
        return snapshot()
    }

    // Runs `work` under the shared history lock and fails with 409 when any writer is registered
    // for the entry's scope. Holding the lock keeps a new writer from registering during `work`.
    private fun <T> withResumeIdle(selected: NativeDownloadEntry, work: () -> T): T =
        synchronized(sharedHistoryLock) {
            val activeHistoryWriters =
                sharedHistoryWriters[historyScope(selected)].orEmpty()
            // Refuses while a playback history writer is open for the same scope.
            if (activeHistoryWriters.isNotEmpty()) throw OfflineHttpFailure(409)
            work()
        }

    // Imports server resume positions for every owned entry that can be opened. Returns true when
    // at least one entry failed in a way worth retrying later.
    fun syncResume(continueWork: () -> Unit = {}): Boolean {
        val holder = current()
        val epoch = generation.get()
        var pendingRetry = false
        for (entry in catalog.read().filter { it.owner.learnerId == holder.id }) {
            continueWork()
            guard(holder.id, epoch)
            try {
                // Entries that cannot be opened are skipped without counting as a retry.
                authority(entry, epoch).openAsset()
            } catch (_: Exception) { continue }
            // On success `continue` moves to the next entry, so the code below only sees a thrown
            // failure.
            val failure = try {
                importResume(entry.id, true) {
                    continueWork()
                    guard(holder.id, epoch)
                }
                continue
            } catch (thrown: Exception) { thrown }
            continueWork()
            guard(holder.id, epoch)
            when {
                failure is OfflineHttpFailure && failure.status == 401 -> throw failure
                // 403, 404 and 409 count as settled outcomes. Any other failure, HTTP or not, asks
                // for a retry.
                failure is OfflineHttpFailure && failure.status in setOf(403, 404, 409) -> Unit
                else -> pendingRetry = true
            }
        }
        return pendingRetry
    }

    // Retires one owned entry. `entry` throws first if the id is invalid or not owned.
    fun remove(id: String) = retire(entry(id))

    // Runs a full download again for the same package with no progress callback, then returns the
    // refreshed snapshot.
    fun renew(id: String): JSONObject {
        val selected = entry(id)
        download(selected.owner.tenantId, selected.owner.courseId, selected.owner.lessonId, selected.binding.packageId,
            selected.courseTitle, selected.lessonTitle) {}
        return snapshot()
    }

    // Deletes the package through an authority without an owner guard, so retiring still works
    // after the account has changed. It then drops writers, outbox data and the catalog record
    // under the session lock.
    private fun retire(entry: NativeDownloadEntry) {
        NativeOfflineAuthority(context, entry.owner, entry.binding, verifier).retire()
        synchronized(sessionLock) {
            // The directory's progress writer is removed only when it is this entry's history
            // writer. A writer opened for another entry in the same directory stays in place.
            if (progressWriters[entry.owner.directoryId] === historyWriters[entry.id]) {
                progressWriters.remove(entry.owner.directoryId)
            }
            historyWriters.remove(entry.id)
            progressSync().remove(entry)
            catalog.remove(entry.id)
        }
        // Re-evaluates background jobs, which may cancel them when nothing remains to sync.
        reconcileBackground()
    }

    // Decides whether a queued progress event still matches a saved download. It returns false
    // when the entry or its asset revision no longer matches, null when no progress lease can be
    // read, and otherwise whether the lease id, nonce and device all equal the event's.
    internal fun admitProgress(item: NativeProgressEvent): Boolean? = synchronized(sessionLock) {
        val held = current(); val epoch = generation.get()
        guard(item.owner.learnerId, epoch)
        val entry = catalog.read().singleOrNull {
            it.owner == item.owner && it.binding.packageId == item.packageId
        } ?: return@synchronized false
        if (entry.binding.assetId != item.videoId || entry.binding.sourceRevision != item.sourceRevision) {
            return@synchronized false
        }
        // Without a readable progress lease the event is neither admitted nor rejected.
        val current = try { authority(entry, epoch).progressLease() } catch (_: Exception) { null }
        // The guard runs only when a lease was read, so a change of account during that read
        // throws instead of answering.
        current?.also { guard(held.id, epoch) }?.let {
            it.first.leaseId == item.leaseId &&
                it.first.requestNonce == item.requestNonce &&
                it.second == item.deviceId
        }
    }

    fun progressSync(): NativeProgressOutbox = progress

    // Flushes the current account's progress outbox. Returns true when the flush failed for any
    // reason other than 401.
    fun syncProgress(continueWork: () -> Unit = {}): Boolean {
        val held = current(); val epoch = generation.get()
        return try {
            progressSync().flushCurrent {
                continueWork()
                guard(held.id, epoch)
            }
        } catch (failure: Exception) {
            // Only an authentication rejection propagates; other failures return true.
            continueWork(); guard(held.id, epoch)
            if (failure is OfflineHttpFailure && failure.status == 401) throw failure
            true
        }
    }
    // Returns false without checking when signed out. Otherwise it guards after reading, so a
    // mid-read account change throws.
    fun hasSavedEntries(): Boolean {
        val held = account ?: return false
        val epoch = generation.get()
        return catalog.read().any { it.owner.learnerId == held.id }.also { guard(held.id, epoch) }
    }

    // Keeps background jobs scheduled while any saved download or pending or enabled outbox
    // exists. Any failure while deciding cancels the jobs.
    fun reconcileBackground() = synchronized(sessionLock) {
        try {
            OfflineAccessJobs.reconcile(
                context,
                hasSavedEntries() || readReceipts().hasPending() ||
                    librarySync().enabled() || inboxSync().enabled() ||
                    progressSync().hasPending(),
            )
        } catch (_: Exception) { OfflineAccessJobs.cancel(context) }
    }

    // Each call builds a fresh `production` handle instead of caching one here.
    fun readReceipts(): NativeReadOutbox = NativeReadOutbox.production(context)
    fun librarySync(): NativeLibrarySync = NativeLibrarySync.production(context)
    fun inboxSync(): NativeInboxSync = NativeInboxSync.production(context)

    // Builds the account and download list for display, reading without any lock. A signed-out
    // state yields a null account id, an empty name and no items.
    fun snapshot(): JSONObject {
        val held = account; val epoch = generation.get(); val items = JSONArray()
        val entries = held?.let { catalog.read().filter { entry -> entry.owner.learnerId == it.id } }.orEmpty()
        val progressStates = held?.let {
            // Progress status failures are ignored, and each entry then shows needs-validation.
            try { progressSync().statuses(entries) } catch (_: Exception) { emptyMap() }
        }.orEmpty()
        entries.forEach { entry ->
            var expiry = 0L; var state = "needs-validation"
            // Expiry is read before the asset is opened. An entry whose lease reads but will not
            // open therefore keeps its expiry and still shows needs-validation. A missing lease
            // shows expiry 0.
            try { val auth = authority(entry); expiry = auth.currentLease().notAfterMillis; auth.openAsset(); state = "ready" } catch (_: Exception) {}
            items.put(JSONObject().put("id", entry.id).put("tenantId", entry.owner.tenantId)
                .put("courseId", entry.owner.courseId).put("lessonId", entry.owner.lessonId)
                .put("packageId", entry.binding.packageId).put("qualityId", entry.binding.qualityId)
                .put("courseTitle", entry.courseTitle).put("lessonTitle", entry.lessonTitle)
                .put("state", state).put("notAfterMillis", expiry)
                .put("resumePositionMillis", entry.resumePositionMillis)
                .put("durationMillis", entry.durationMillis).put("completed", entry.completed)
                .put("progressSyncState", progressStates[entry.id] ?: "needs-validation"))
        }
        // The final guard rejects a snapshot assembled while the session changed.
        held?.let { guard(it.id, epoch) }
        return JSONObject().put("accountId", held?.id ?: JSONObject.NULL)
            .put("displayName", held?.name ?: "").put("items", items)
    }

    // Holds the single shared instance and the quality names generation accepts.
    companion object {
        @Volatile private var instance: NativeOfflineDownloads? = null
        private val offlineGenerationQualities = setOf("360p", "480p", "720p", "1080p")
        /**
         * Double-checked creation under the companion lock. Using the application context keeps an
         * activity from being retained.
         */
        fun production(context: Context): NativeOfflineDownloads =
            instance ?: synchronized(this) {
                instance ?: NativeOfflineDownloads(context.applicationContext).also { instance = it }
            }
    }
}
