// Stand-in for the LiveKit Android SDK (io.livekit.android…, livekit.org.webrtc…): only the members
// this app calls, written from its callers. It connects nowhere: connect() succeeds at once, the
// local participant's microphone and camera publish local tracks, audio sinks get silence, and a
// test drives the room through its events flow and join(). The real SDK's WebRTC core is native
// code that neither resolves from Maven Central here nor loads on the JVM.
package io.livekit.android

import android.content.Context
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions

object LiveKit {
    /** The room created last, for a test to drive. */
    @Volatile var lastRoom: Room? = null; private set

    fun create(appContext: Context, options: RoomOptions = RoomOptions()): Room =
        Room(appContext, options).also { lastRoom = it }
}

data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val e2eeOptions: E2EEOptions? = null,
    val videoTrackCaptureDefaults: LocalVideoTrackOptions = LocalVideoTrackOptions(),
    val audioTrackPublishDefaults: AudioTrackPublishDefaults = AudioTrackPublishDefaults(),
    val videoTrackPublishDefaults: VideoTrackPublishDefaults = VideoTrackPublishDefaults(),
)
