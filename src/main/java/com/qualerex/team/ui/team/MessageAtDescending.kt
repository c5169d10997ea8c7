/*
 * Sorts conversations by lastMessageAt, largest first; a null is compared as the empty string, so
 * it sorts after non-empty values.
 */
package com.qualerex.team.ui.team

import com.qualerex.team.api.ClientConversation
import kotlin.comparisons.compareValues

class MessageAtDescending : Comparator<ClientConversation> {
    override fun compare(original: ClientConversation, other: ClientConversation): Int = compareValues(other.lastMessageAt?: "", original.lastMessageAt?: "")

}
