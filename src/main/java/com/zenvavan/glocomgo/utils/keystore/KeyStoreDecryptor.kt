/*
 * Turns AES-GCM ciphertext back into a UTF-8 string, using a secret key held in the Android
 * keystore under a caller-given alias. The constructor loads the keystore once, and decrypt looks
 * up the key by alias on every call. The key, ciphertext and IV must come from a matching
 * KeyStoreEncryptor.encrypt call with the same alias, with the IV read through its getIv.
 */
package com.zenvavan.glocomgo.utils.keystore

import android.security.keystore.KeyProperties
import java.io.IOException
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStore.SecretKeyEntry
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.security.cert.CertificateException

class KeyStoreDecryptor @Throws(
    CertificateException::class, NoSuchAlgorithmException::class,
    KeyStoreException::class, IOException::class
) constructor() {

    private var keyStore: KeyStore? = null

    init {
        initKeyStore()
    }

    @Throws(
        NoSuchAlgorithmException::class, UnrecoverableEntryException::class,
        KeyStoreException::class
    )
    private fun getSecretKey2(alias: String): SecretKey {
        // The entry is read without protection parameters. If the alias is missing, getEntry gives
        // null and the cast to SecretKeyEntry throws.
        return (keyStore!!.getEntry(alias, null) as SecretKeyEntry).secretKey
    }

    @Throws(
        KeyStoreException::class, CertificateException::class,
        NoSuchAlgorithmException::class, IOException::class
    )
    private fun initKeyStore() {
        keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore?.load(null)
    }

    @Throws(
        UnrecoverableEntryException::class, NoSuchAlgorithmException::class,
        KeyStoreException::class, NoSuchProviderException::class, NoSuchPaddingException::class,
        InvalidKeyException::class, IOException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, InvalidAlgorithmParameterException::class
    )
    fun decrypt(alias: String, encryptedText: ByteArray, iv: ByteArray): String {
        val cipher = Cipher.getInstance(
            KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_GCM + "/"
                    + KeyProperties.ENCRYPTION_PADDING_NONE
        )
        // 128 is the GCM authentication tag length in bits, and it must match the length used when
        // encrypting.
        val spec = GCMParameterSpec(128, iv)

        cipher.init(Cipher.DECRYPT_MODE, getSecretKey2(alias), spec)
        // If the ciphertext, IV or key does not match, GCM tag verification fails and doFinal
        // throws instead of returning garbled text.
        return String(cipher.doFinal(encryptedText), Charset.forName("UTF-8"))
    }
}
