package com.qualerex.team.api

import okhttp3.Response

/** Read a response's body as text, closing it. */
internal suspend fun readText(response: Response): String = response.use { it.body.string() }
