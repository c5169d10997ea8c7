/*
 * Serializable wrapper for a single meeting, which has no default, so decoding fails if the field
 * is missing.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class MeetingOne(val meeting: Meeting)
