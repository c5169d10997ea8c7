/*
 * Serializable value holding a single string id, encoded by kotlinx.serialization's generated
 * serializer.
 */
package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

@Serializable data class Registered(val id: String)
