/*
 * API stand-in (see ApiServer.kt): call and meeting transcripts.
 * Filled by the `calls` helper (issue 9): start, segments, stop, read with `after`, the SSE stream
 * (Call.stream, kept open with `:` comments while State.await waits), the summary and "ask about
 * the call" stand-ins built from the stored text.
 */
package stubs.server

fun ApiServer.transcripts() {
}
