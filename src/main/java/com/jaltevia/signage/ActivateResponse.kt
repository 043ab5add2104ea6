package com.jaltevia.signage

/** Credentials the backend hands out for an accepted pairing code. */
data class ActivateResponse(val deviceId: String, val deviceKey: String)
