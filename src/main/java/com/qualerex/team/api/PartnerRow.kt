package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class PartnerRow(
    val id: String,
    val code: String,
    val company: String,
    val typeName: String? = null,
    val kind: String? = null,
    val status: String? = null,
    val offices: List<String> = emptyList(),
    val mainOffice: String? = null,
    val defaultSplit: String? = null,
    val taxId: String? = null,
    val phone: String? = null,
    val website: String? = null,
    val applicationNote: String? = null,
    val termsVersion: String? = null,
    val termsAcceptedAt: String? = null,
    val name: String? = null,
    val email: String? = null,
    val parentId: String? = null,
    val createdAt: String? = null
)
