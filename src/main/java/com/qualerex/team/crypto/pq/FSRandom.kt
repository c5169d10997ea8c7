package com.qualerex.team.crypto.pq

import java.security.SecureRandom

/** Random sources for the PQ layer. */
object FSRandom {
    /** The platform's cryptographically secure generator. */
    val secure: FSRandomSource = object : FSRandomSource {
        private val random = SecureRandom()
        override fun bytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }
    }
}
