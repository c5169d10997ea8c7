/*
 * Closed set of two cases: Detail carries an id, SignUp carries a PartnerRow.
 */
package com.qualerex.team.ui.team

import com.qualerex.team.api.PartnerRow

internal sealed interface RefPage {
    data class Detail(val id: String) : RefPage
    data class SignUp(val p: PartnerRow) : RefPage
}
