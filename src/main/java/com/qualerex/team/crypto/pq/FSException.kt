package com.qualerex.team.crypto.pq

/** Failure modes of the PQ session layer; the message defaults to the code name. */
class FSException(val code: Code, message: String? = null) : Exception(message ?: code.name) {
    /**
     * Constant names double as default messages, so renaming one changes the message text.
     */
    enum class Code {
        MALFORMED,
        UNKNOWN_OFFER,
        PQ_REQUIRED,
        KEM_UNAVAILABLE,
        TOO_MANY_SKIPPED,
        NO_SENDING_CHAIN,
        WRONG_SESSION,
        DECRYPT_FAILED
    }
}
