/*
 * Models one playback progress record tied to an offline package, its lease and a device, for a
 * lesson owned by a learner. body() builds the request payload and json() the stored row, which
 * parse() checks field by field and turns back into an event. parse() never reads the learner from
 * JSON; it takes it from its accountId argument.
 */
package com.jaltenia.offline

import org.json.JSONObject

internal data class NativeProgressEvent(
    val owner: OfflinePackageOwner,
    val videoId: String,
    val sourceRevision: Long,
    val packageId: String,
    val leaseId: String,
    val leaseIssuedAtMillis: Long,
    val deviceId: String,
    val requestNonce: String,
    val sequence: Long,
    val positionMillis: Long,
    val durationMillis: Long,
    val completed: Boolean,
    val state: String = "pending",
) {
    /**
     * NativeProgressStore requires this to be unique, so at most one event is queued per owner
     * directory.
     */
    val key: String get() = owner.directoryId
    /**
     * Sends only playback fields and the device, package and nonce bindings, plus the learner as
     * expectedLearnerAccountId.
     */
    fun body(): JSONObject = JSONObject()
        .put("deviceId", deviceId)
        .put("packageId", packageId)
        .put("requestNonce", requestNonce)
        .put("expectedLearnerAccountId", owner.learnerId)
        .put("sequence", sequence)
        .put("positionMillis", positionMillis)
        .put("durationMillis", durationMillis)
        .put("completed", completed)

    /**
     * Omits the learner id, which parse() restores from accountId.
     */
    fun json(): JSONObject = JSONObject()
        .put("tenantId", owner.tenantId)
        .put("courseId", owner.courseId)
        .put("lessonId", owner.lessonId)
        .put("videoId", videoId)
        .put("sourceRevision", sourceRevision)
        .put("packageId", packageId)
        .put("leaseId", leaseId)
        .put("leaseIssuedAtMillis", leaseIssuedAtMillis)
        .put("deviceId", deviceId)
        .put("requestNonce", requestNonce)
        .put("sequence", sequence)
        .put("positionMillis", positionMillis)
        .put("durationMillis", durationMillis)
        .put("completed", completed)
        .put("state", state)

    companion object {
        fun parse(value: JSONObject, accountId: String): NativeProgressEvent {
            value.offlineJsonFields(
                setOf(
                    "tenantId", "courseId", "lessonId", "videoId", "sourceRevision",
                    "packageId", "leaseId", "leaseIssuedAtMillis", "deviceId",
                    "requestNonce", "sequence", "positionMillis", "durationMillis",
                    "completed", "state",
                ),
            )
            val owner = OfflinePackageOwner(
                value.offlineString("tenantId"),
                accountId,
                value.offlineString("courseId"),
                value.offlineString("lessonId"),
            )
            val videoId = value.offlineString("videoId")
            // Stored as Long but capped at Int.MAX_VALUE, like sequence.
            val revision = value.offlineInteger("sourceRevision", max = Int.MAX_VALUE.toLong())
            val packageId = value.offlineString("packageId")
            val leaseId = value.offlineString("leaseId")
            val device = value.offlineString("deviceId")
            val nonce = value.offlineString("requestNonce")
            // The video id must be 1 to 120 characters, starting with a letter or digit.
            packageDemand(
                videoId.matches(Regex("[A-Za-z0-9][A-Za-z0-9_.:-]{0,119}"))
                    && packageUuid(packageId) && packageUuid(leaseId)
                    && packageUuid(device) && packageDigest(nonce),
                "Invalid progress binding",
            )
            // The cap is one week, 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, and position must lie
            // between 0 and that duration.
            val duration = value.offlineInteger("durationMillis", max = 7L * 24 * 60 * 60 * 1_000)
            val position = value.offlineInteger("positionMillis", 0, duration)
            val sequence = value.offlineInteger("sequence", max = Int.MAX_VALUE.toLong())
            val state = value.offlineString("state")
            // The type test comes first because org.json getBoolean also accepts the strings
            // "true" and "false".
            packageDemand(
                value.get("completed") is Boolean && state in progressStates,
                "Invalid progress state",
            )
            return NativeProgressEvent(
                owner, videoId, revision, packageId, leaseId,
                value.offlineInteger("leaseIssuedAtMillis"),
                device, nonce, sequence,
                position, duration, value.getBoolean("completed"), state,
            )
        }
    }
}
