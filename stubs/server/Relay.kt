/*
 * API stand-in (see ApiServer.kt): the messaging relay for end-to-end encrypted messages.
 * Filled by the `msg` helper (issue 5): devices, offers, recipients, fan-out into per-device
 * inboxes, the /inbox long poll (State.await / State.changed), transfers, /team and /conversations.
 * Team chats and client conversations are State.chats and State.conversations.
 */
package stubs.server

fun ApiServer.relay() {
}
