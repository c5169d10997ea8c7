/*
 * Vault keeps the access token and named caches as AES-GCM blobs under noBackupFilesDir/vault,
 * with keys generated on demand in the Android Keystore. saveToken recreates the token key as
 * authentication-bound and puts a mode byte before the sealed blob. readToken picks the key alias
 * from that byte, turns UserNotAuthenticatedException into Locked, and wipes the token on any
 * other failure. Caches share one key that needs no authentication, created on the first write.
 * Every blob goes through seal and open, which store the IV length and IV ahead of the ciphertext.
 */
package com.qualerex.team.data

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.UserNotAuthenticatedException
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * At-rest encryption for the access token and the on-disk caches, bound to
 * the Android Keystore.
 *
 * The first byte of the token file tells which key sealed it:
 *
 *  - AUTHENTICATION-BOUND: the key is usable only within [AUTH_SECONDS]
 *    after a device authentication.
 *  - OPEN: the key needs no authentication.
 */
class Vault(context: Context) {

    private val dir = File(context.noBackupFilesDir, "vault").apply { mkdirs() }
    private val keyguard = context.getSystemService(KeyguardManager::class.java)
    /**
     * load(null) initialises the Keystore provider, and getKey and deleteEntry need that first.
     */
    private val keystore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    /**
     * False when the KeyguardManager service is unavailable.
     */
    val deviceSecure: Boolean get() = keyguard?.isDeviceSecure == true
    val canKeepToken: Boolean get() = deviceSecure // biometric OR PIN/pattern/password

    val hasToken: Boolean get() = tokenFile.exists()

    /** True when reading the token needs a device authentication first. */
    val tokenNeedsAuth: Boolean
        get() = tokenFile.exists() && tokenFile.readBytes().firstOrNull() == MODE_AUTH

    class Locked : Exception("authenticate first")

    // ---- token -----------------------------------------------------------

    fun saveToken(token: String): Boolean {
        /**
         * An authentication-bound key cannot be generated without a secure lock screen, so the
         * token is not stored at all.
         */
        if (!deviceSecure) return false
        /**
         * Any failure in deletion, key generation or writing returns false instead of throwing.
         */
        return runCatching {
            // A key "becomes" authentication-bound only at generation, so
            // it is recreated.
            keystore.deleteEntry(TOKEN_KEY)
            val key = key(TOKEN_KEY, authBound = true)
            // On disk: mode byte, IV length, IV, then ciphertext with tag; a 12-byte IV puts the
            // ciphertext at offset 14.
            write(tokenFile, byteArrayOf(MODE_AUTH) + seal(key, token.toByteArray()))
            true
        }.getOrElse { false }
    }

    /** Reads the token. Throws [Locked] when the phone is locked and the
     *  token is authentication-bound. */
    @Throws(Locked::class)
    fun readToken(): String? {
        if (!tokenFile.exists()) return null
        val blob = tokenFile.readBytes()
        // Any first byte other than MODE_AUTH selects the open alias.
        val alias = if (blob[0] == MODE_AUTH) TOKEN_KEY else TOKEN_KEY_OPEN
        return try {
            val key = keystore.getKey(alias, null) as? SecretKey
            // Without its key the blob can never be decrypted, so the file is dropped.
            if (key == null) {
                clearToken()
                return null
            }
            open(key, blob.copyOfRange(1, blob.size)).toString(Charsets.UTF_8)
        } catch (e: UserNotAuthenticatedException) {
            // The token stays on disk, so the caller can authenticate and call again.
            throw Locked()
        } catch (e: Exception) {
            // Other failures, such as a key invalidated by biometric enrollment or a failed tag
            // check, erase the token.
            clearToken()
            null
        }
    }

    fun clearToken() {
        tokenFile.delete()
        // Separate runCatching calls, so one failed deletion does not skip the other.
        runCatching { keystore.deleteEntry(TOKEN_KEY) }
        runCatching { keystore.deleteEntry(TOKEN_KEY_OPEN) }
    }

    // ---- caches (key needs no authentication) ----------------------------

    fun writeCache(name: String, text: String) {
        // Cache write failures are dropped silently.
        runCatching {
            val file = File(dir, "$name.cache")
            write(file, seal(key(CACHE_KEY, authBound = false), text.toByteArray()))
        }
    }

    fun readCache(name: String): String? = runCatching {
        val file = File(dir, "$name.cache")
        // runCatching is inline, so this return leaves readCache itself.
        if (!file.exists()) return null
        val key = keystore.getKey(CACHE_KEY, null) as? SecretKey ?: return null
        open(key, file.readBytes()).toString(Charsets.UTF_8)
    }.getOrNull()

    fun clearAll() {
        clearToken()
        // Removes every file in the vault directory, token included, plus any leftover .tmp files.
        dir.listFiles()?.forEach { it.delete() }
        // The next writeCache then generates a fresh cache key.
        runCatching { keystore.deleteEntry(CACHE_KEY) }
    }

    // ---- internals -------------------------------------------------------

    private val tokenFile get() = File(dir, "token")

    /** Atomic: a half-written blob must not survive a crash. */
    private fun write(file: File, bytes: ByteArray) {
        // The temp file sits in the same directory, so the rename stays on one filesystem.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(bytes)
        tmp.renameTo(file)
    }

    /**
     * An existing key is returned as is, so authBound only matters at generation; saveToken
     * deletes the entry first for that reason.
     */
    private fun key(alias: String, authBound: Boolean): SecretKey {
        (keystore.getKey(alias, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .apply {
                if (authBound) {
                    setUserAuthenticationRequired(true)
                    setInvalidatedByBiometricEnrollment(true)
                    // API 30 and up accepts strong biometric or device credential within the
                    // timeout; older levels only take a validity duration.
                    if (Build.VERSION.SDK_INT >= 30) {
                        setUserAuthenticationParameters(
                            AUTH_SECONDS,
                            KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL,
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        setUserAuthenticationValidityDurationSeconds(AUTH_SECONDS)
                    }
                }
            }
            .build()
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(spec)
        return generator.generateKey()
    }

    /** iv-length || iv || ciphertext+tag */
    private fun seal(key: SecretKey, plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(AES_GCM)
        // No IV is passed: the Keystore picks a random one, which is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return byteArrayOf(cipher.iv.size.toByte()) + cipher.iv + cipher.doFinal(plain)
    }

    private fun open(key: SecretKey, sealed: ByteArray): ByteArray {
        // With ivLen 12 the IV is bytes 1 to 12, and the ciphertext with its 128-bit tag starts at
        // offset 13.
        val ivLen = sealed[0].toInt()
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 1, ivLen))
        return cipher.doFinal(sealed, 1 + ivLen, sealed.size - 1 - ivLen)
    }

    companion object {
        private const val KEYSTORE = "AndroidKeyStore"
        private const val TOKEN_KEY = "qualerex.team.token"
        private const val TOKEN_KEY_OPEN = "qualerex.team.token.open"
        private const val CACHE_KEY = "qualerex.team.cache"
        private const val AES_GCM = "AES/GCM/NoPadding"
        private const val MODE_AUTH: Byte = 1
        private const val MODE_OPEN: Byte = 2
        /**
         * Number of seconds after a device authentication during which the token key stays usable.
         */
        const val AUTH_SECONDS = 15
    }
}
