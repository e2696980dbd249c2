/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, taking the key and
 * exchanging data as Base64. encrypt puts a fresh random IV in front of the ciphertext, and
 * decrypt reads it back from that same place. The two therefore work only on each other's output
 * with the same key. Key problems surface as IllegalArgumentException and other crypto failures as
 * IllegalStateException, while hash forwards to the md5 extension.
 */
package app.billing

import android.util.Base64
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesCipher {

    private val transformation = "AES/CBC/PKCS5Padding"

    /**
     * Worked example: a 5-byte message pads to one 16-byte block, so combined is 16 IV bytes plus
     * 16 ciphertext bytes, 32 bytes, which Base64 turns into 44 characters plus the line break
     * that DEFAULT adds.
     */
    fun encrypt(plainMessage: String, symKeyBase64: String): String {
        val key: ByteArray = Base64.decode(symKeyBase64, Base64.DEFAULT)
        val cleartext = plainMessage.toByteArray()

        return try {
            val cipher = Cipher.getInstance(transformation)
            val ivLength = cipher.blockSize // 16 bytes
            val keyspec: SecretKey = SecretKeySpec(key, "AES")
            // A new IV per call means the same message and key give different output each time.
            val iv = ByteArray(ivLength)
            val random = SecureRandom.getInstance("SHA1PRNG")
            random.nextBytes(iv)
            val ivParams = IvParameterSpec(iv)
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivParams)
            val ciphertext = cipher.doFinal(cleartext)
            // IV first, then ciphertext; decrypt depends on exactly this layout.
            val combined = ByteArray(ivLength + ciphertext.size)
            System.arraycopy(iv, 0, combined, 0, ivLength)
            System.arraycopy(ciphertext, 0, combined, ivLength, ciphertext.size)
            Base64.encodeToString(combined, Base64.DEFAULT)
        } catch (e: InvalidKeyException) {
            throw IllegalArgumentException("key argument does not contain a valid AES key")
        } catch (e: GeneralSecurityException) {
            throw IllegalStateException("Unexpected exception during encryption", e)
        }
    }

    /**
     * Decrypts a Base64 string that holds the IV followed by the ciphertext.
     * @param ivAndEncryptedMessageBase64 Base64 of IV and ciphertext.
     * @param symKeyBase64 Base64 of the AES key.
     * @return The plaintext.
     */
    fun decrypt(ivAndEncryptedMessageBase64: String, symKeyBase64: String): String {
        val key: ByteArray = Base64.decode(symKeyBase64, Base64.DEFAULT)
        val ivAndEncryptedMessage: ByteArray = Base64.decode(ivAndEncryptedMessageBase64, Base64.DEFAULT)

        return try {
            val cipher = Cipher.getInstance(transformation)
            val ivLength = cipher.blockSize // 16 bytes
            val keyspec: SecretKey = SecretKeySpec(key, "AES")
            val iv = ByteArray(ivLength)
            // The decoded input must hold at least one block: its first 16 bytes are the IV and
            // everything after them is ciphertext.
            System.arraycopy(ivAndEncryptedMessage, 0, iv, 0, iv.size)
            val ivParams = IvParameterSpec(iv)

            val cipherText = ByteArray(ivAndEncryptedMessage.size - iv.size)
            System.arraycopy(ivAndEncryptedMessage, iv.size, cipherText, 0, cipherText.size)
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivParams)
            val decrypted = cipher.doFinal(cipherText)
            String(decrypted)

        } catch (e: InvalidKeyException) {
            throw IllegalArgumentException("key argument does not contain a valid AES key")
        } catch (e: GeneralSecurityException) {
            // Padding errors from a wrong key or altered data are GeneralSecurityExceptions and
            // end up here.
            throw IllegalStateException("Unexpected exception during decryption", e)
        }
    }

    fun hash(plainText: String): String {
        return plainText.md5()
    }

}
