package com.jaltevia.signage

/**
 * The one backend setting: every REST call, the template server, the certificate-pin refresh and
 * the WebSocket (`ws(s)://…/ws`, derived from it) go to this base URL. It is read from the system
 * property `lumina.baseUrl` at start, and a run or a test may also set it directly before the
 * first call.
 */
object Constants {
    @JvmField
    var BASE_URL: String = System.getProperty("lumina.baseUrl", "http://localhost:8080")
}
