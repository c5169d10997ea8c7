/*
 * API stand-in (see ApiServer.kt): the partner side: me, dashboard, referrals, links, webinars,
 * cases with invoices and self-billing, statements (CSV, PDF), QR codes, payment, team, terms.
 */
package stubs.server

fun ApiServer.partner() {
}
