/*
 * Carries one referral activity entry through kotlinx.serialization.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

/**
 * Input without a detail field decodes with detail set to null.
 */
@Serializable data class Activity(
    val referralId: String,
    val client: String,
    val at: String,
    val stage: String,
    val stageName: String,
    val detail: String? = null,
)
