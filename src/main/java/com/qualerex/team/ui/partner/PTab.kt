/*
 * Lists the partner screen's five tabs, each with its display title.
 */
package com.qualerex.team.ui.partner

enum class PTab(val title: String) { Home("Home"), Referrals("Referrals"), Introduce("Introduce"), Links("Links"), Account("Account") }
