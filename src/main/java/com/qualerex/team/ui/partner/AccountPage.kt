package com.qualerex.team.ui.partner

// 파트너 계정 화면의 페이지.
enum class AccountPage { Revenue, Payment, Team }
