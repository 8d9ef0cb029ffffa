/*
 * Names the learner scope a downloaded package belongs to: tenant, learner, course and lesson.
 * directoryId is the SHA-256 of the four framed ids, as 64 lowercase hex characters, so every
 * owner gets its own private folder under offline-packages-v2 and its own progress key.
 */
package com.jaltenia.offline

data class OfflinePackageOwner(
    val tenantId: String,
    val learnerId: String,
    val courseId: String,
    val lessonId: String,
) {
    init {
        // The same caps the binding and the device identity use: the tenant at 96, the rest at
        // 120 characters.
        packageDemand(
            identifier(tenantId, 96) && identifier(learnerId, 120) &&
                identifier(courseId, 120) && identifier(lessonId, 120),
            "Invalid offline package owner",
        )
    }

    /**
     * Framing keeps ("a", "bc") and ("ab", "c") apart, so two owners never share a directory.
     */
    val directoryId: String = packageSha256(packageFrame(tenantId, learnerId, courseId, lessonId))
}
