// Part of the LiveKit stand-in (see LiveKit.kt): a plain View where video would be drawn.
package io.livekit.android.renderer

import android.content.Context
import android.view.View

class TextureViewRenderer(context: Context) : View(context) {
    fun release() {}
}
