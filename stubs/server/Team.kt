/*
 * API stand-in (see ApiServer.kt): the team side: bookings, meetings and their passes, contacts,
 * notifications, team chats, referrals, reviews, cases and partner sign-ups.
 */
package stubs.server

fun ApiServer.team() {
}
