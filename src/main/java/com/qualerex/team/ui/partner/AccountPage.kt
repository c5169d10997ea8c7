package com.qualerex.team.ui.partner

// The pages of the partner account screen.
enum class AccountPage { Revenue, Payment, Team }
