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

    /** The push channel: "mqtt" uses MqttDeviceClient, anything else the WebSocket (`lumina.transport`). */
    @JvmField
    var TRANSPORT: String = System.getProperty("lumina.transport", "http")

    /** The MQTT broker (`lumina.mqttHost`, `lumina.mqttPort`, `lumina.mqttTls`); a run or a test points it at this machine. */
    @JvmField
    var MQTT_HOST: String = System.getProperty("lumina.mqttHost", "203.0.113.10")

    @JvmField
    var MQTT_PORT: Int = System.getProperty("lumina.mqttPort", "8883").toInt()

    @JvmField
    var MQTT_TLS: Boolean = System.getProperty("lumina.mqttTls", "true").toBoolean()
}
