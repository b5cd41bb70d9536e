/*
 * Derives a 16-byte AES key from a password and encrypts text to Base64 and back with
 * AES/CBC/PKCS5 and a fixed IV from initVector; decryption works only with the same password and
 * initVector used to encrypt.
 */
package com.obledor.qnote.security

import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Arrays
import java.util.Base64

import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

/**
 * Shared by both functions, so changing it between encrypting and decrypting leaves earlier text
 * undecryptable.
 */
var initVector = "encryptionIntVec"
fun getAESKey(myKey: String):ByteArray {
    var key = myKey.toByteArray(Charset.forName("UTF-8"))
    try {
        val sha: MessageDigest = MessageDigest.getInstance("SHA-1")
        key = sha.digest(key)
        // SHA-1 yields 20 bytes, so this keeps an AES-128 key; if hashing throws, the raw UTF-8
        // password bytes are returned instead.
        key = Arrays.copyOf(key, 16) // use only first 16 bytes
    } catch (e: java.security.NoSuchAlgorithmException) {
        e.printStackTrace()
    } catch (e: java.io.UnsupportedEncodingException) {
        e.printStackTrace()
    }
    return key

}

fun encryptAESCBC(plainText: String, orgKey: String):String {
    try {
        val key = getAESKey(orgKey)
        // copyOf truncates or zero-fills to 16 bytes, the IV length CBC needs for AES.
        val iv = IvParameterSpec(Arrays.copyOf(initVector.toByteArray(charset = Charsets.UTF_8),16))
        val secretKeySpec = SecretKeySpec(key, "AES")
        val cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5PADDING")
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKeySpec, iv)
        val encryptedBytes = cipher.doFinal(plainText.toByteArray(charset = Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(encryptedBytes)
    } catch (e: Exception) {
        e.printStackTrace()
        return ""
    }
}

// null when decryption fails, so an empty note stays apart from a wrong password
fun decryptAESCBC(encryptedText: String, orgKey: String):String? {
    try {
        val key = getAESKey(orgKey)
        val iv = IvParameterSpec(Arrays.copyOf(initVector.toByteArray(charset = Charsets.UTF_8),16))
        val secretKeySpec = SecretKeySpec(key, "AES")
        val cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5PADDING")
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKeySpec, iv)
        // Bad Base64 throws here and a wrong password usually fails the padding check in doFinal;
        // both end in the catch.
        val decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedText))
        return String(decryptedBytes,charset = Charsets.UTF_8)
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}
