/*
 * Checks download paths against one fixed lesson-file route and maps a closed set of document and
 * audio MIME types to extensions. cacheName and displayName throw for an unlisted type, so the
 * type should pass supportedType first.
 */
package com.jaltenia

import java.util.UUID

object AttachmentMetadata {
    /**
     * One path segment: letters, digits, dot, underscore, colon, hyphen or an encoded colon, and
     * never a slash.
     */
    private const val id = "(?:[A-Za-z0-9._:-]|%3[Aa])+"
    private val extensions = mapOf(
        "application/pdf" to "pdf",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to "docx",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation" to "pptx",
        "audio/wav" to "wav", "audio/mpeg" to "mp3", "audio/mp4" to "m4a",
        "audio/ogg" to "ogg", "audio/webm" to "webm",
    )
    private val route = Regex("^/api/v1/portal/tenants/$id/courses/$id/lessons/$id/files/$id/download$")

    /**
     * Segments may contain dots, so ".." is rejected before the route is matched.
     */
    fun validPath(path: String): Boolean = path.length <= 1500 && !path.contains("..") && route.matches(path)
    fun supportedType(contentType: String): Boolean = contentType in extensions
    fun cacheName(contentType: String): String = "${UUID.randomUUID()}.${requireNotNull(extensions[contentType])}"
    /**
     * The limit counts code points, so surrogate pairs stay whole; a blank name with audio/mpeg
     * becomes "lesson-file.mp3".
     */
    fun displayName(filename: String, contentType: String): String =
        "[\\\\/\\x00-\\x1f\\x7f]".toRegex().replace(filename, "_").codePoints().limit(160).toArray()
            .joinToString("") { String(Character.toChars(it)) }
            .ifBlank { "lesson-file.${requireNotNull(extensions[contentType])}" }
}
