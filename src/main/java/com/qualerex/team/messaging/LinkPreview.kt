/*
 * Serializable link preview where only url is required; title, desc, site and img default to null.
 */
package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

@Serializable data class LinkPreview(
    val url: String, val title: String? = null,
    val desc: String? = null, val site: String? = null, val img: String? = null)
