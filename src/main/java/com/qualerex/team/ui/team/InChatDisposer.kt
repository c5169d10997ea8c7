/*
 * When the Compose effect is disposed, it calls inChat with false.
 */
package com.qualerex.team.ui.team

import androidx.compose.runtime.DisposableEffectResult

class InChatDisposer(val inChat: Function1<Boolean, Unit>): DisposableEffectResult {
    override fun dispose() {
        inChat.invoke(false)
    }
}
