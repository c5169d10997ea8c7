package com.qualerex.team.api

/** Signed-out error, reported with status 401. */
class SignedOut : ApiException(401, "signed out")
