package com.qualerex.team.api

import kotlinx.serialization.Serializable

/** A partner's second sign-in step: whether it is asked for, done this session, and which methods are set up. */
@Serializable
data class TwoStep(val required: Boolean, val verified: Boolean, val methods: TwoStepMethods)
