/*
 * String helpers that give an MD5 hex digest and shortcuts into AesCipher.
 */
package app.billing

import java.math.BigInteger
import java.security.MessageDigest

fun String.md5(): String {
    val bytes = MessageDigest.getInstance("MD5").digest(this.toByteArray())
    // toString(16) drops leading zeros, so a digest starting with 0x0a gives 31 digits, and
    // padStart restores 32.
    return BigInteger(1, bytes).toString(16).padStart(32, '0')
}

fun String.encrypt(symKeyBase64: String) = AesCipher.encrypt(this, symKeyBase64)

fun String.decrypt(symKeyBase64: String) = AesCipher.decrypt(this, symKeyBase64)
