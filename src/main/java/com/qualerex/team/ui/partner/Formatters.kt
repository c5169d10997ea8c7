package com.qualerex.team.ui.partner

import com.qualerex.team.ui.instant

/** Date formats of the partner screens. */
object Formatters {
    /** An ISO instant as a local date and time. */
    fun dateTime(iso: String): String = instant(iso, time = true)
}
