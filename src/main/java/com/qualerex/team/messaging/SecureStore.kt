/*
 * Keeps string values as one encrypted file per key under the no-backup directory and puts
 * decrypted results in an in-memory map. get checks the map first, then reads and decrypts the
 * file. set encrypts with an AES-GCM key held in the Android keystore, writes through a temp file
 * and updates the map. wipe clears the map, the files and the key. Every public method is
 * synchronized, so the map is only touched under the instance lock.
 */
package com.qualerex.team.messaging

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypted at rest with a key that never leaves the hardware keystore.
 * Each file holds: IV length byte, IV, AES-GCM ciphertext.
 */
class SecureStore(context: Context) : MessengerStore {
    private val dir = File(context.noBackupFilesDir, "messages").apply { mkdirs() }
    private val keystore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
    /**
     * Also holds null for keys whose file is missing or fails to decrypt, so those misses are not
     * retried until set or wipe.
     */
    private val cache = HashMap<String, String?>()

    @Synchronized
    override fun get(key: String): String? {
        // Tests containment rather than null, so a cached null counts as a hit.
        if (key in cache) return cache[key]
        val file = file(key)
        val value =
            if (!file.exists()) null
            else
                runCatching {
                        // If no key exists yet, for example before any set or after wipe, this
                        // returns null rather than creating one.
                        val secret = keystore.getKey(ALIAS, null) as? SecretKey ?: return@runCatching null
                        val bytes = file.readBytes()
                        // Byte 0 gives the IV length, so a 12-byte IV puts the ciphertext at
                        // offset 13 and its length at size minus 13.
                        val ivLen = bytes[0].toInt()
                        val cipher = Cipher.getInstance(AES_GCM)
                        cipher.init(
                            Cipher.DECRYPT_MODE, secret,
                            GCMParameterSpec(128, bytes, 1, ivLen),
                        )
                        // A wrong key, a changed file or a too-short file throws here or above,
                        // and runCatching turns that into null.
                        String(
                            cipher.doFinal(bytes, 1 + ivLen, bytes.size - 1 - ivLen),
                            Charsets.UTF_8,
                        )
                    }
                    .getOrNull()
        return value.also { cache[key] = it }
    }

    @Synchronized
    override fun set(key: String, value: String) {
        val cipher = Cipher.getInstance(AES_GCM)
        // The cipher makes a fresh IV on each init, and secretKey creates the keystore key on
        // first use.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val iv = cipher.iv
        val blob =
            byteArrayOf(iv.size.toByte()) + iv +
                cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // Write then rename: a crash mid-write never leaves a torn file.
        val file = file(key)
        val tmp = File(dir, file.name + ".tmp")
        tmp.writeBytes(blob)
        // If the rename fails, the existing target is deleted and the rename is tried once more.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
        // Caches the plaintext, so the next get skips decryption.
        cache[key] = value
    }

    @Synchronized
    fun wipe() {
        cache.clear()
        dir.listFiles()?.forEach { it.delete() }
        // After the alias is removed, the next set generates a new key; runCatching swallows
        // keystore errors.
        runCatching { keystore.deleteEntry(ALIAS) }
    }

    private fun file(key: String): File {
        val hex =
            MessageDigest.getInstance("SHA-256")
                .digest(key.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        // Keeps the first 40 hex characters, which is 20 bytes of the SHA-256 digest, so every key
        // maps to a fixed-length name.
        return File(dir, hex.take(40))
    }

    private fun secretKey(): SecretKey {
        (keystore.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        val spec =
            KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        // The generated key is stored under ALIAS, so later getKey calls find it.
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
            .apply { init(spec) }
            .generateKey()
    }

    companion object {
        private const val KEYSTORE = "AndroidKeyStore"
        private const val ALIAS = "qualerex.team.messages"
        private const val AES_GCM = "AES/GCM/NoPadding"
    }
}
