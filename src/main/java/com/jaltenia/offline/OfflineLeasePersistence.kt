/*
 * Declares storage for the offline lease JSON and for per-lease media keys. The @Throws lists make
 * these checked exceptions visible to Java callers; mediaKey declares none. A key handed to
 * OfflineCipherAsset.open must report null from encoded, or open rejects it.
 */
package com.jaltenia.offline

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.InvalidKeySpecException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import org.json.JSONException
import org.json.JSONObject

internal interface OfflineLeasePersistence {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Stores the lease object; the listed exceptions include crypto and keystore failures.
     */
    fun write(value: JSONObject)

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class
    )
    /**
     * Returns null when no lease is available; a stored value that is not valid JSON can raise
     * JSONException.
     */
    fun read(): JSONObject?

    fun mediaKey(leaseId: String): SecretKey?

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun importMediaKey(leaseId: String, raw: ByteArray)

    /**
     * Removes the key for one lease id.
     */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun deleteMediaKey(leaseId: String)

    /**
     * activeLeaseId may be null, so the call can run when no lease is active.
     */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun retireUnusedMediaKeys(activeLeaseId: String?)

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun destroy()
}
