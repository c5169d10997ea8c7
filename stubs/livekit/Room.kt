// Part of the LiveKit stand-in (see LiveKit.kt): a room that connects nowhere.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.RoomOptions
import io.livekit.android.events.EventFlow
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant

class Room(val context: Context, val options: RoomOptions) {
    val events = EventFlow<RoomEvent>()
    val localParticipant = LocalParticipant(this)
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = remotes.toMap()
    var url: String? = null; private set

    /**
     * This stub's connect only stores the url; the SDK opens a connection to the server and fails
     * if it cannot.
     */
    suspend fun connect(url: String, token: String) { this.url = url }

    fun disconnect() {
        url = null
        localParticipant.unpublishAll()
    }

    fun release() = disconnect()

    fun initVideoRenderer(renderer: TextureViewRenderer) {}

    /** A remote participant joins: it is listed, then its tracks are subscribed. */
    fun join(participant: RemoteParticipant) {
        remotes[participant.identity!!] = participant
        events.events.tryEmit(RoomEvent.ParticipantConnected(participant))
        participant.publications.mapNotNull { it.track }
            .forEach { events.events.tryEmit(RoomEvent.TrackSubscribed(it)) }
    }
}
