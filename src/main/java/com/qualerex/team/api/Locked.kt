/*
 * Exception type that passes 0 and "locked" to the ApiException constructor.
 */
package com.qualerex.team.api

class Locked : ApiException(0, "locked")
