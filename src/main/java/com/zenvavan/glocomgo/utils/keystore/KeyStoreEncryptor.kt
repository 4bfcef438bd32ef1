/*
 * Encrypts strings with AES-GCM under an Android keystore key, which is looked up by alias or
 * generated on first use. The constructor loads the keystore, and encrypt fetches or creates the
 * key through getOrCreateKey. The cipher's IV and output are kept in fields so that callers can
 * read them afterwards through getIv and getEncryptedData. Each encrypt call overwrites both
 * fields, so they describe only the latest call.
 */
package com.zenvavan.glocomgo.utils.keystore

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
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
import java.security.SignatureException
import java.security.UnrecoverableEntryException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.security.cert.CertificateException

class KeyStoreEncryptor @Throws(
    CertificateException::class, NoSuchAlgorithmException::class,
    KeyStoreException::class, IOException::class
) constructor() {

    private lateinit var keyStore: KeyStore

    /**
     * Holds the ciphertext from the last encrypt call; it stays null until encrypt has succeeded
     * once.
     */
    private var encryptedData: ByteArray? = null

    private var iv: ByteArray? = null

    init {
        initKeyStore()
    }

    @Throws(
        NoSuchAlgorithmException::class, NoSuchProviderException::class,
        InvalidAlgorithmParameterException::class
    )
    /**
     * Returns the existing key when the alias is already in the keystore. Otherwise it generates a
     * new GCM, no-padding key that may both encrypt and decrypt, and the AndroidKeyStore provider
     * stores it under that alias. Below API M no generator is created and null is returned.
     */
    private fun getOrCreateKey(alias: String): SecretKey? {
        var keyGenerator: KeyGenerator? = null
        var keyGenParameterSpec: KeyGenParameterSpec?
        //should never attempt if VERSION lesser than M !!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
            )
            if (keyStore.containsAlias(alias)) {
                val entry = keyStore.getEntry(alias, null) as SecretKeyEntry
                return entry.secretKey
            }
            keyGenParameterSpec = KeyGenParameterSpec
                .Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
            keyGenerator.init(keyGenParameterSpec)
        }

        return keyGenerator?.generateKey()
    }

    @Throws(
        KeyStoreException::class, CertificateException::class,
        NoSuchAlgorithmException::class, IOException::class
    )
    private fun initKeyStore() {
        keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
    }

    fun getEncryptedData(): ByteArray? {
        return encryptedData
    }

    fun getIv(): ByteArray? {
        return iv
    }

    @Throws(
        NoSuchPaddingException::class, NoSuchAlgorithmException::class,
        InvalidAlgorithmParameterException::class, KeyStoreException::class,
        SignatureException::class, UnrecoverableEntryException::class,
        IOException::class, NoSuchProviderException::class, InvalidKeyException::class,
        IllegalBlockSizeException::class, BadPaddingException::class
    )
    fun encrypt(alias: String, textToEncrypt: String): ByteArray {
        val cipher = Cipher.getInstance(
            KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_GCM + "/"
                    + KeyProperties.ENCRYPTION_PADDING_NONE
        )
        // No IV is passed, so the cipher picks one during init. It must be read from the cipher
        // afterwards because decryption needs the same IV.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(alias))

        iv = cipher.iv
        // The returned array holds the encrypted bytes followed by the GCM authentication tag.
        encryptedData = cipher.doFinal(textToEncrypt.toByteArray(Charset.forName("UTF-8")))
        return encryptedData!!
    }
}
