package com.qualerex.team.api

import java.io.IOException

/** A non-2xx response. [error] is the API's `{ error }` message when the body carried one. */
open class ApiException(
    val status: Int,
    val error: String?,
) : IOException("HTTP $status" + if (error != null) ": $error" else "")
