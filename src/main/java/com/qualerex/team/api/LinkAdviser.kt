/*
 * Serializable adviser record whose six string fields are all required and non-null, with no
 * defaults.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
public data class LinkAdviser(
    val key: String,
    val name: String,
    val office: String,
    val officeName: String,
    val country: String,
    val url: String
)
