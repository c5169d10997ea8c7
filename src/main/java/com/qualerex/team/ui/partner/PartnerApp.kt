package com.qualerex.team.ui.partner

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.qualerex.team.AppModel
import com.qualerex.team.ui.Screen

@Composable
fun PartnerApp(model: AppModel) {
    // Runs once when this screen enters composition and fetches the partner only if none is
    // cached. A failure goes to model.problem and is not retried here.
    LaunchedEffect(Unit) { if (model.partner == null) runCatching { model.partner = model.api.partnerMe() }.onFailure { model.problem(it) } }
    // Until a partner is loaded, only a spinner is shown. Everything below relies on me being
    // non-null.
    val me = model.partner ?: return Screen("Example Portal") { CircularProgressIndicator() }
    // rememberSaveable keeps the chosen tab across configuration changes. The heading override
    // above uses plain remember, so it is not kept.
    val tab = rememberSaveable { mutableStateOf(PTab.Home) }
    // Heading set by sub-pages; null falls back to the tab title.
    val topLabel = remember { mutableStateOf<String?>(null) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Tabs appear in PTab declaration order. A new entry needs an icon below and a
                // page branch further down.
                PTab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab.value == t,
                        onClick = { tab.value = t },
                        icon = { Icon(when (t) {
                            PTab.Home -> Icons.Filled.Home; PTab.Referrals -> Icons.Filled.Groups
                            PTab.Introduce -> Icons.Filled.PersonAdd; PTab.Links -> Icons.Filled.Link
                            PTab.Account -> Icons.Filled.AccountCircle }, null) },
                        label = { Text(t.title) }
                    )
                }
            }
        }
    ) { pad ->
        Screen(topLabel.value ?: tab.value.title, padding = pad) {
            when (tab.value) {
                PTab.Home -> PartnerHome(me)
                PTab.Referrals -> PartnerLeads(model)
                PTab.Introduce -> PartnerIntro(model, me.referralEmail)
                PTab.Links -> PartnerLinks(me)
                PTab.Account -> PartnerAccount(model, me, go = { tab.value = it }, setTitle = { topLabel.value = it })
            }
        }
    }
}
