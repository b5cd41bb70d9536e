/*
 * Wraps AES with a mode chosen by selectedType: each encrypt or decrypt call first rebuilds key
 * and secretKey from the password via setKey, then passes the IV only for modes other than ECB.
 * Both return Base64 or text, or null after printing any failure.
 */
package com.obledor.qnote.security

import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Arrays
import java.util.Base64

import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

class Cipher {
    private lateinit var key: ByteArray
    /**
     * Left unchanged if setKey throws, so a failed call keeps the previous password's key or stays
     * null.
     */
    private var secretKey: SecretKeySpec? = null
    var keySize = 16
    var initVector = "encryptionIntVec"
    var secTypeCBCNoPadding = "AES_256/CBC/NoPadding"
    var secTypeCBCPadding = "AES/CBC/PKCS5Padding"
    var secTypeECBPadding = "AES/ECB/PKCS5Padding"
    var selectedType: String = secTypeECBPadding

    private fun setKey(myKey: String) {
        try {
            key = myKey.toByteArray(Charset.forName("UTF-8"))
            val sha: MessageDigest = MessageDigest.getInstance("SHA-1")
            key = sha.digest(key)
            // SHA-1 gives 20 bytes, so a keySize of 16 truncates to AES-128 while 32 would
            // zero-fill the last 12 bytes.
            key = Arrays.copyOf(key, keySize) // use only first keySize bytes
            secretKey = SecretKeySpec(key, "AES")
        } catch (e: java.security.NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: java.io.UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    fun encrypt(strToEncrypt: String, secret: String): String? {
        try {
            setKey(secret)
            val iv = IvParameterSpec(Arrays.copyOf(initVector.toByteArray(charset = Charsets.UTF_8),16))
            val cipher = javax.crypto.Cipher.getInstance(selectedType)
            // ECB takes no IV, so the IV is passed only for the CBC types.
            if (selectedType == secTypeECBPadding) {
                cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey)
            } else {
                cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey, iv)
            }
            var bytesCount = strToEncrypt.encodeToByteArray().size
            // Rounds up to whole blocks and always adds bytes: 5 becomes 16 and 16 becomes 32, so
            // NoPadding modes get aligned input.
            bytesCount += 16 - (bytesCount % 16)
            return Base64.getEncoder().encodeToString(cipher.doFinal(Arrays.copyOf(strToEncrypt.toByteArray(Charset.forName("UTF-8")), bytesCount)))
        } catch (e: Exception) {
            println("Error while encrypting: $e")
        }
        return null
    }

    /**
     * A null input throws inside the try, so it returns null like any other failure.
     */
    fun decrypt(strToDecrypt: String?, secret: String): String? {
        try {
            setKey(secret)
            val iv = IvParameterSpec(Arrays.copyOf(initVector.toByteArray(charset = Charsets.UTF_8),16))
            val cipher = javax.crypto.Cipher.getInstance(selectedType)
            if (selectedType == secTypeECBPadding) {
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey)
            } else {
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, iv)
            }

            // encrypt pads with zero bytes to whole blocks; they are not part of the text
            return String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt)), Charsets.UTF_8).trimEnd('\u0000')
        } catch (e: Exception) {
            println("Error while decrypting: $e")
        }
        return null
    }

}
