package com.qualerex.team.ui.partner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.qualerex.team.AppModel
import com.qualerex.team.api.PartnerMe
import com.qualerex.team.ui.Screen
import com.qualerex.team.ui.rememberStack

@Composable
fun AccountScreen(model: AppModel, me: PartnerMe) {
    // Inner-screen navigation: the last entry of the stack is the open destination
    val stack = rememberStack<AccountPage>()
    // Only passed to an open destination, so the stack has at least one entry; on an empty stack
    // removeAt(lastIndex) would throw.
    val goBack: () -> Unit = { stack.removeAt(stack.lastIndex) }
    stack.lastOrNull()?.let { page ->   // a destination is open → show it
        when (page) {
            AccountPage.Revenue -> RevenueScreen(model, goBack)
            AccountPage.Payment -> PaymentScreen(model, goBack)
            AccountPage.Team    -> TeamScreen(model, goBack)
        }
        // Returning here skips every remember call below, so the toggle, dialog and agreement
        // state leave composition and start fresh when the user goes back.
        return
    }
    val scope = rememberCoroutineScope()
    // Seed the weekly-summary toggle from me; re-seeded when that value changes.
    var weekly by remember(me.weeklySummary) { mutableStateOf(me.weeklySummary) }
    var showTerms by remember { mutableStateOf(false) }
    // null = closed.
    var viewingAgreement by remember { mutableStateOf<String?>(null) }
    Screen("Account") {
        AccountContent(
            me, model, stack, scope,
            weekly, { weekly = it },
            viewingAgreement, { viewingAgreement = it },
            { showTerms = true },
        )
    }
    // Drawn after Screen, over the account content.
    if (showTerms) {
        TermsDialogPublic(model, me) { showTerms = false }
    }
}
