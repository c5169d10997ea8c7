// Part of the LiveKit stand-in (see LiveKit.kt): the shared key is only held, nothing is encrypted.
package io.livekit.android.e2ee

class BaseKeyProvider(val enableSharedKey: Boolean = false) {
    var sharedKey: String? = null; private set

    fun setSharedKey(key: String) { sharedKey = key }
}

data class E2EEOptions(val keyProvider: BaseKeyProvider)

enum class E2EEState { OK, KEY_RATCHETED }
