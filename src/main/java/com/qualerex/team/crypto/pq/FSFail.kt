package com.qualerex.team.crypto.pq

/** Throws an [FSException] with [code]. */
fun fsFail(code: FSException.Code): Nothing = throw FSException(code)
