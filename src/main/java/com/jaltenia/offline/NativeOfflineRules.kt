/*
 * Holds the shared offline rules: packageDemand fails with an IOException carrying its message,
 * digests are 64 lowercase hex characters, UUIDs are canonical lowercase, packageFrame
 * length-prefixes every part so no two part lists give the same bytes, and replicaDate accepts
 * only UTC millisecond timestamps such as 2026-01-02T03:04:05.678Z. It also gives the
 * receiver forms of the strict JSON and stream readers, and the checked AtomicFile the offline
 * stores keep their documents in.
 */
package com.jaltenia.offline

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

@Throws(IOException::class)
fun packageDemand(condition: Boolean, message: String) {
    if (!condition) throw IOException(message)
}

/**
 * The AtomicFile `name` under the no-backup directory's `folders`: each folder is made if missing
 * and, like the base, .bak and .new names, must resolve canonically to its expected place (so a
 * symbolic link cannot redirect it), each name being absent or a plain file.
 */
internal fun checkedOfflineFile(context: Context, name: String, message: String, vararg folders: String): AtomicFile {
    var root = context.noBackupFilesDir.canonicalFile
    folders.forEach { folder ->
        val next = File(root, folder)
        packageDemand(next.canonicalFile == File(root, folder) && (next.mkdir() || next.isDirectory), message)
        root = next
    }
    listOf("", ".bak", ".new").forEach { suffix ->
        val item = File(root, "$name$suffix")
        packageDemand(item.canonicalFile == File(root, "$name$suffix") && (!item.exists() || item.isFile), message)
    }
    return AtomicFile(File(root, name))
}

/**
 * Whether AtomicFile has something to read: the base or its .bak. A lone .new file is an
 * unfinished write that AtomicFile never reads, so it does not count.
 */
internal fun AtomicFile.readable() = baseFile.exists() || File("${baseFile.path}.bak").exists()

/** Whether any of AtomicFile's three names exists. */
internal fun AtomicFile.stored() = listOf("", ".bak", ".new").any { File("${baseFile.path}$it").exists() }

/** Deletes the file and demands that none of AtomicFile's three names survives. */
internal fun AtomicFile.erase(message: String) {
    delete()
    packageDemand(!stored(), message)
}

/**
 * The bytes as UTF-8 text. REPORT makes malformed bytes fail with a CharacterCodingException, an
 * IOException, instead of substituting replacement characters, so the parsed text is exactly the
 * hashed bytes.
 */
@Throws(IOException::class)
fun strictUtf8(bytes: ByteArray): String = Charsets.UTF_8.newDecoder()
    .onMalformedInput(CodingErrorAction.REPORT)
    .onUnmappableCharacter(CodingErrorAction.REPORT)
    .decode(ByteBuffer.wrap(bytes))
    .toString()

/** A SHA-256 digest in lowercase hex: exactly 64 characters of 0-9 and a-f. */
fun packageDigest(value: String): Boolean = Regex("[0-9a-f]{64}").matches(value)

/** A UUID in its canonical lowercase 8-4-4-4-12 form. */
fun packageUuid(value: String): Boolean =
    Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(value)

fun packageSha256(value: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }

/**
 * Each part is written as its 4-byte big-endian UTF-8 length followed by its bytes, after the part
 * count, so ("ab", "c") and ("a", "bc") frame differently.
 */
fun packageFrame(vararg parts: String): ByteArray = ByteArrayOutputStream().let { bytes ->
    DataOutputStream(bytes).use { output ->
        output.writeInt(parts.size)
        parts.forEach {
            val encoded = it.toByteArray(Charsets.UTF_8)
            output.writeInt(encoded.size)
            output.write(encoded)
        }
    }
    bytes.toByteArray()
}

/** 1 to [maximum] characters: a letter or digit, then letters, digits or _ . : -. */
fun identifier(value: String, maximum: Int): Boolean =
    value.length in 1..maximum && Regex("[A-Za-z0-9][A-Za-z0-9_.:-]*").matches(value)

/** Epoch milliseconds of a `yyyy-MM-ddTHH:mm:ss.SSSZ` timestamp; any other form fails. */
@Throws(IOException::class)
fun replicaDate(value: String): Long {
    packageDemand(
        Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z").matches(value),
        "Invalid replica date",
    )
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
    format.timeZone = TimeZone.getTimeZone("UTC")
    format.isLenient = false
    val position = ParsePosition(0)
    val parsed = format.parse(value, position)
    // Formatting back must give the same text, so dates such as February 30 are refused.
    packageDemand(
        parsed != null && position.index == value.length && format.format(parsed) == value,
        "Invalid replica date",
    )
    return parsed!!.time
}

/** A UUID as UUID.randomUUID().toString() writes it. */
fun String.nativeOfflineUuid(): Boolean = packageUuid(this)

/** A notification inbox identity, the target of a read receipt. */
fun validNotice(id: String): Boolean = Regex("inbox-[a-f0-9]{64}").matches(id)

@JvmName("validNoticeText")
fun String.validNotice(): Boolean = validNotice(this)

/** Read receipt owners use the learner account id form. */
fun validReadAccount(id: String): Boolean = identifier(id, 120)

fun JSONObject.offlineString(name: String): String = offlineString(this, name)

fun JSONObject.offlineInteger(
    name: String,
    min: Long = 1,
    max: Long = 9_007_199_254_740_991,
): Long = offlineInteger(this, name, min, max)

fun JSONObject.offlineJsonFields(fields: Set<String>) = offlineJsonFields(this, fields)

fun InputStream.boundedOfflineBytes(maximum: Int): ByteArray = boundedOfflineBytes(this, maximum)
