/*
 * Sorts TeamChat values by lastActivity, largest first, by passing the arguments to compareValues
 * swapped.
 */
package com.qualerex.team.ui.team

import com.qualerex.team.api.TeamChat
import kotlin.comparisons.compareValues

class ActivityDescending : Comparator<TeamChat>{
    override fun compare(original: TeamChat, other: TeamChat): Int = compareValues(other.lastActivity, original.lastActivity)

}
