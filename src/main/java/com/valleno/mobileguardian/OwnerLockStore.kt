/*
 * Keeps the owner lock mode in private preferences. In password mode it also keeps a salted
 * verifier, a failure count and a lockout deadline. register() and verify() both use derive():
 * PBKDF2, then an HMAC with a keystore key made on first use. Every mode switch clears all other
 * keys. Writes run commit() inside check(), so a failed write throws.
 */
package com.valleno.mobileguardian

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class OwnerLockStore(context: Context, preferenceName: String = "owner_lock") {
    private val prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)

    /**
     * Missing or unknown values read as null, which configured() treats as not set up.
     */
    fun mode(): String? = prefs.getString("mode", null)?.takeIf { it == "system" || it == "password" || it == "none" }
    fun configured() = mode() != null
    @Synchronized fun useWithoutPassword() { check(prefs.edit().clear().putString("mode", "none").commit()) }
    @Synchronized fun useSystem() { check(prefs.edit().clear().putString("mode", "system").commit()) }

    @Synchronized fun register(password: CharArray) {
        require(GuardianPassword.validLength(password.size)) { "Use 8–128 characters." }
        // A new 32-byte salt per registration; clear() also resets failures and lockout.
        val salt = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val verifier = derive(password, salt)
        check(prefs.edit().clear().putString("salt", encode(salt)).putString("verifier", encode(verifier))
            .putString("mode", "password").commit())
        verifier.fill(0)
    }

    /**
     * A deadline more than 15 minutes ahead still reads as 15 minutes.
     */
    fun waitMillis(now: Long = System.currentTimeMillis()) = (prefs.getLong("blocked_until", 0L) - now).coerceIn(0, 15 * 60_000L)

    @Synchronized fun verify(password: CharArray): Boolean {
        // A blocked attempt is refused without counting as a failure.
        if (mode() != "password" || waitMillis() > 0) return false
        val ok = runCatching {
            // Missing or corrupt stored values throw, and runCatching turns that into a mismatch.
            val salt = Base64.decode(prefs.getString("salt", ""), Base64.NO_WRAP)
            val expected = derive(password, salt)
            try {
                MessageDigest.isEqual(expected, Base64.decode(prefs.getString("verifier", ""), Base64.NO_WRAP))
            } finally {
                expected.fill(0)
            }
        }.getOrDefault(false)
        if (ok) {
            check(prefs.edit().remove("failures").remove("blocked_until").commit())
        } else {
            // From the fifth failure on, the lockout doubles from 30 s up to 15 min.
            val failures = (prefs.getInt("failures", 0) + 1).coerceAtMost(20)
            // Worked values: failure 5 waits 30 s, 7 waits 120 s, and 10 or more gives 960 s,
            // capped to 900 s.
            val penalty = if (failures >= 5) (30_000L shl (failures - 5).coerceAtMost(5)).coerceAtMost(15 * 60_000L) else 0L
            // Below five failures the deadline is now, which waitMillis() reads as zero.
            check(prefs.edit().putInt("failures", failures).putLong("blocked_until", System.currentTimeMillis() + penalty).commit())
        }
        return ok
    }

    // PBKDF2 output is further bound to a non-exportable keystore HMAC key.
    private fun derive(password: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(password, salt, 150_000, 256)
        val master = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
        return try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // A lost key is replaced by a new one, after which every stored verifier mismatches.
            val key = (keyStore.getKey(KEY, null) as? SecretKey) ?: KeyGenerator
                .getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore").apply {
                    init(KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                        .setDigests(KeyProperties.DIGEST_SHA256).build())
                }.generateKey()
            Mac.getInstance("HmacSHA256").run { init(key); doFinal(master) }
        } finally {
            // Wipes the intermediate PBKDF2 bytes whether or not the HMAC succeeds.
            master.fill(0)
        }
    }

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    companion object { private const val KEY = "guardian_owner_password_verifier_v1" }
}
