/*
 * Encrypts and decrypts backup blobs with a password. A PBKDF2-HMAC-SHA256 key, derived from a
 * random salt, seals the data with AES-256-GCM, and encrypt() puts a fixed little-endian header in
 * front that carries what decrypt() needs to rebuild the same key. decrypt() checks that header
 * field by field, in the order encrypt() wrote it, and reports any mismatch, truncation or failed
 * authentication as BackupFormatException. The object keeps no state between calls.
 */
package com.callerix.ulnvault.data.backup

import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * 备份文件加密格式（版本 1）：
 *   magic(8) "OMNIBK01"
 *   version(1) = 1
 *   kdf(1)     = 1 (PBKDF2-SHA256)
 *   cipher(1)  = 1 (AES-256-GCM)
 *   iters(4,LE)
 *   salt(16)
 *   iv(12)
 *   len(4,LE)   密文+GCM TAG 字节数
 *   ciphertext
 */
object BackupCrypto {
    private val MAGIC = "OMNIBK01".toByteArray(Charsets.US_ASCII)
    const val VERSION: Byte = 1
    const val KDF_PBKDF2_SHA256: Byte = 1
    const val CIPHER_AES256GCM: Byte = 1
    const val DEFAULT_ITERS = 210_000
    const val SALT_LEN = 16
    const val IV_LEN = 12
    const val KEY_LEN = 32
    const val GCM_TAG_BITS = 128

    /**
     * The fixed part before the ciphertext is 8+1+1+1+4+16+12+4 = 47 bytes.
     */
    const val HEADER_LEN = 8 + 1 + 1 + 1 + 4 + SALT_LEN + IV_LEN + 4

    /**
     * The key length is given in bits, so KEY_LEN 32 gives a 256-bit AES key, and the same
     * password, salt and count always give the same key.
     */
    private fun deriveKey(password: String, salt: ByteArray, iters: Int): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, iters, KEY_LEN * 8)
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return f.generateSecret(spec).encoded
    }

    fun encrypt(plaintext: ByteArray, password: String, iters: Int = DEFAULT_ITERS): ByteArray {
        // A new salt and IV are drawn on every call, so encrypting the same data twice gives
        // different output.
        val salt = ByteArray(SALT_LEN).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
        val key = deriveKey(password, salt, iters)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(GCM_TAG_BITS, iv)
        )
        // GCM appends a 16-byte tag, so 100 bytes of plaintext become 116 bytes of ct and a
        // 163-byte blob.
        val ct = cipher.doFinal(plaintext)

        val buf = ByteBuffer.allocate(HEADER_LEN + ct.size).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(MAGIC)
        buf.put(VERSION)
        buf.put(KDF_PBKDF2_SHA256)
        buf.put(CIPHER_AES256GCM)
        buf.putInt(iters)
        buf.put(salt)
        buf.put(iv)
        buf.putInt(ct.size)
        buf.put(ct)
        return buf.array()
    }

    /**
     * @throws BackupFormatException 当 magic 错误、版本不支持或密码错误/数据被破坏时抛出。
     */
    fun decrypt(blob: ByteArray, password: String): ByteArray {
        if (blob.size < HEADER_LEN) throw BackupFormatException(L("文件过短，不是有效的 Ulnvault 备份"))
        val magic = blob.copyOfRange(0, 8)
        if (!magic.contentEquals(MAGIC)) throw BackupFormatException(L("文件头不匹配，不是 Ulnvault 备份文件"))
        val buf = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)
        // This skips the magic already compared, and the reads below must follow the write order
        // used in encrypt().
        buf.position(8)
        val version = buf.get()
        if (version != VERSION) throw BackupFormatException(LF("不支持的备份版本 %s", version))
        val kdf = buf.get()
        if (kdf != KDF_PBKDF2_SHA256) throw BackupFormatException(LF("不支持的 KDF %s", kdf))
        val cipherAlg = buf.get()
        if (cipherAlg != CIPHER_AES256GCM) throw BackupFormatException(LF("不支持的加密算法 %s", cipherAlg))
        val iters = buf.int
        // Files are written with DEFAULT_ITERS; a count outside 1..10x that is damaged data.
        if (iters !in 1..DEFAULT_ITERS * 10) throw BackupFormatException(LF("不支持的迭代次数 %s", iters))
        val salt = ByteArray(SALT_LEN); buf.get(salt)
        val iv = ByteArray(IV_LEN); buf.get(iv)
        val ctLen = buf.int
        // A non-positive length, or one longer than the bytes left, is rejected before it is used
        // to size the array.
        if (ctLen <= 0 || buf.remaining() < ctLen) throw BackupFormatException(L("文件被截断"))
        val ct = ByteArray(ctLen); buf.get(ct)

        val key = deriveKey(password, salt, iters)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(GCM_TAG_BITS, iv)
        )
        return try {
            cipher.doFinal(ct)
        } catch (e: Exception) {
            throw BackupFormatException(L("口令错误或文件已损坏"))
        }
    }
}
