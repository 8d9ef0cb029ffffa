/*
 * Holds one downloaded lesson's owner, package binding, display titles and playback progress, and
 * converts it to and from a flat JSONObject. parse rebuilds the owner and binding from the same
 * keys that json writes. It checks every field through offlineString, offlineInteger and
 * packageDemand, so a malformed record throws instead of producing an entry.
 */
package com.jaltenia.offline

import org.json.JSONObject

internal data class NativeDownloadEntry(
  val owner: OfflinePackageOwner,
  val binding: OfflinePackageBinding,
  val courseTitle: String,
  val lessonTitle: String,
  val resumePositionMillis: Long = 0L,
  val durationMillis: Long = 0L,
  val completed: Boolean = false,
  val serverResumeRevision: Long = 0L,
) {
  /**
   * Recomputed on every access from the owner's directory id and the package id, so two entries
   * for the same owner and package share an id.
   */
  val id: String
    get() = packageSha256(packageFrame(owner.directoryId, binding.packageId))

  fun json(): JSONObject = JSONObject()
    .put("tenantId", owner.tenantId)
    .put("learnerId", owner.learnerId)
    .put("courseId", owner.courseId)
    .put("lessonId", owner.lessonId)
    .put("assetId", binding.assetId)
    .put("sourceRevision", binding.sourceRevision)
    .put("contentFingerprint", binding.contentFingerprint)
    .put("packageId", binding.packageId)
    .put("qualityId", binding.qualityId)
    .put("manifestSha256", binding.manifestSha256)
    .put("courseTitle", courseTitle).put("lessonTitle", lessonTitle)
    .put("resumePositionMillis", resumePositionMillis)
    .put("durationMillis", durationMillis)
    .put("completed", completed)
    .put("serverResumeRevision", serverResumeRevision)

  companion object {
    fun parse(value: JSONObject): NativeDownloadEntry {
      val owner = OfflinePackageOwner(
        offlineString(value, "tenantId"), offlineString(value, "learnerId"),
        offlineString(value, "courseId"), offlineString(value, "lessonId"),
      )
      // The binding's tenant comes from the owner, which is why json stores tenantId only once.
      val binding = OfflinePackageBinding(
        owner.tenantId, offlineString(value, "assetId"), offlineInteger(value, "sourceRevision", 0, Int.MAX_VALUE.toLong()),
        offlineString(value, "contentFingerprint"), offlineString(value, "packageId"), offlineString(value, "qualityId"), offlineString(value, "manifestSha256"),
      )
      val courseTitle = offlineString(value, "courseTitle")
      val lessonTitle = offlineString(value, "lessonTitle")
      // Both titles are limited to 240 characters.
      packageDemand(
        courseTitle.length <= 240 && lessonTitle.length <= 240,
        "Offline display data exceeds bounds",
      )
      // Durations are capped at seven days.
      val duration = if (value.has("durationMillis")) offlineInteger(value, "durationMillis", 0, 604_800_000L) else 0L
      // Resume is bounded by duration, which is 0 when durationMillis is absent. For example,
      // duration 60000 allows resume from 0 up to 60000.
      val resume = if (value.has("resumePositionMillis")) offlineInteger(value, "resumePositionMillis", 0, duration) else 0L
      // The type check comes first because optBoolean would otherwise also accept the string
      // "true".
      packageDemand(!value.has("completed") || value.get("completed") is Boolean, "Invalid playback completion")
      val completed = value.optBoolean("completed", false)
      // A completed entry must carry a nonzero duration.
      packageDemand(!completed || duration > 0L, "Invalid completed playback")
      val revision = if (value.has("serverResumeRevision")) {
        offlineInteger(value, "serverResumeRevision", 0, Int.MAX_VALUE.toLong())
      } else 0L
      return NativeDownloadEntry(
        owner, binding, courseTitle, lessonTitle, resume, duration, completed, revision,
      )
    }
  }
}
