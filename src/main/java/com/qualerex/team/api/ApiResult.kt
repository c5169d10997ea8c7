package com.qualerex.team.api

/** The outcome of a call that hands its failure back as a value: the status code and message. */
sealed class ApiResult {
    data object Ok : ApiResult()
    class Err(val code: Int, val message: String) : ApiResult()
}
