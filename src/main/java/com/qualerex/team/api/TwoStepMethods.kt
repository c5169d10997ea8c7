package com.qualerex.team.api

import kotlinx.serialization.Serializable

/** The second-step methods a partner has set up. */
@Serializable
data class TwoStepMethods(val totp: Boolean, val passkey: Boolean)
