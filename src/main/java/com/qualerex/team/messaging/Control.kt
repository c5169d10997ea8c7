package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

/** An in-conversation action targeting another message. */
@Serializable
data class Control(
    val op: String,          // react | edit | delete | pin
    val to: String,          // target message id
    val e: String? = null,   // emoji (react)
    val t: String? = null,   // new text (edit)
    val on: Boolean? = null, // pin state
) {
    /**
     * Each factory fills only the field its op uses and leaves the other optional fields null.
     */
    companion object {
        fun react(to: String, e: String) = Control("react", to, e = e)
        fun edit(to: String, t: String) = Control("edit", to, t = t)
        /**
         * A delete carries nothing but the target message id.
         */
        fun delete(to: String) = Control("delete", to)
        fun pin(to: String, on: Boolean) = Control("pin", to, on = on)
    }
}
