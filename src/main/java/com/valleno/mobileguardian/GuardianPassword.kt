/*
 * Bounds password length to 8–128 characters and generates 20-character passwords from a fixed
 * alphabet with SecureRandom, returned as a CharArray.
 */
package com.valleno.mobileguardian

import java.security.SecureRandom

object GuardianPassword {
    const val MIN_LENGTH = 8
    const val MAX_LENGTH = 128

    fun validLength(length: Int): Boolean =
        length in MIN_LENGTH..MAX_LENGTH

    fun generate(): CharArray {
        val random = SecureRandom()
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#%+-_"
        return CharArray(20) {
            alphabet[random.nextInt(alphabet.length)]
        }
    }
}
