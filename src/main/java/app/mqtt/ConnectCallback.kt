/*
 * Reacts to the outcome of the async connect started by MqttDeviceClient.connectToBroker, reading
 * and changing that client's public fields. On failure it marks the client disconnected and, while
 * the client's coroutine scope is active, replaces any pending retry with one that waits an
 * exponential backoff and then calls connectToBroker again. On success it resets the attempt
 * counter, subscribes to three device topics, publishes a retained online status, and then fires
 * onConnected and resends download progress.
 */
package app.mqtt

import android.util.Log

import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAck

import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Handles the result of the broker connect: schedules a reconnect on failure, otherwise
 * subscribes to the device topics and publishes the online status.
 */
class ConnectCallback(
    private val client: MqttDeviceClient,
    private val deviceId: String,
) : (Mqtt5ConnAck?, Throwable?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        connAck: Mqtt5ConnAck?,
        error: Throwable?,
    ) {
        if (error != null) {
            Log.w("MqttDeviceClient", "Connect failed: ${error.message}")
            client.connected.set(false)
            val s = client.scope
            // With no scope (connect() was never called) or a cancelled one, no retry is scheduled
            // and the client stays down.
            if (s != null && s.isActive) {
                // Cancelling first keeps at most one delayed retry pending.
                client.connectJob?.cancel()
                client.connectJob =
                    s.launch(Dispatchers.IO) {
                        val base = 2_000L
                        val max = 30_000L
                        // The counter is read when the coroutine runs, with the shift capped at 5
                        // and the delay at 30 s: attempts 0, 1, 2 and 3 wait 2, 4, 8 and 16 s, and
                        // attempt 4 onward waits 30 s because 32 s and 64 s are clamped.
                        val backoff = (base shl client.reconnectAttempts.coerceAtMost(5)).coerceAtMost(max)
                        // Incremented before the delay, so a retry replaced during its wait still
                        // raises the next backoff.
                        client.reconnectAttempts++
                        delay(backoff)
                        client.connectToBroker()
                    }
            }
        } else {
            Log.i("MqttDeviceClient", "Connected — deviceId=$deviceId")
            client.connected.set(true)
            // Reset so the first failure after a success starts again at 2 s.
            client.reconnectAttempts = 0

            val mqtt = client.mqttClient
            if (mqtt != null) {
                // Each subscribe is sent at QoS 1 without waiting for the previous one, and its
                // result is only logged.
                for (suffix in listOf("commands", "manifest", "emergency")) {
                    val topic = client.topicFor(suffix)
                    val topicFilter: String
                    // Scans the share name from index 7, the prefix length, up to the next slash.
                    // It throws on a wildcard, on an empty name, or when nothing follows that
                    // slash: "$share/g/x" stops at 8 with length 10 and passes, while "$share/g/"
                    // stops at 8 with length 9 and throws. A throw leaves invoke before the later
                    // subscribes, the status publish and onConnected.
                    if (topic.startsWith("\$share/")) {
                        // Validate the share name between "$share/" and the next '/'
                        var index = 7
                        while (index < topic.length) {
                            val ch = topic[index]
                            if (ch == '/') {
                                break
                            }
                            if (ch == '#') {
                                val end = topic.indexOf('/', 7)
                                throw IllegalArgumentException(
                                    "Share name [" +
                                        topic.substring(7, if (end == -1) topic.length else end) +
                                        "] must not contain multi level wildcard (#), found at index " +
                                        index + ".",
                                )
                            }
                            if (ch == '+') {
                                val end = topic.indexOf('/', 7)
                                throw IllegalArgumentException(
                                    "Share name [" +
                                        topic.substring(7, if (end == -1) topic.length else end) +
                                        "] must not contain single level wildcard (+), found at index " +
                                        index + ".",
                                )
                            }
                            index++
                        }
                        if (index == 7) {
                            throw IllegalArgumentException("Share name must be at least one character long.")
                        }
                        if (index >= topic.length - 1) {
                            throw IllegalArgumentException("Topic filter must be at least one character long.")
                        }
                        index++
                        // The client parses the share name from the filter itself.
                        topicFilter = topic
                    } else {
                        topicFilter = topic
                    }
                    val onSubscribed: (Mqtt5SubAck?, Throwable?) -> Unit =
                        { _, subError ->
                            if (subError != null) {
                                Log.w("MqttDeviceClient", "Subscribe failed [$suffix]: ${subError.message}")
                            } else {
                                Log.d("MqttDeviceClient", "Subscribed: ${client.topicFor(suffix)}")
                            }
                        }
                    mqtt.subscribeWith().topicFilter(topicFilter).qos(MqttQos.AT_LEAST_ONCE).send().whenComplete(onSubscribed)
                }
            }

            // Publish retained online status
            val statusClient = client.mqttClient
            if (statusClient != null) {
                // Retained, so it replaces the retained offline will that connectToBroker sets on
                // the same status topic.
                statusClient.publishWith().topic(client.topicFor("status"))
                    .payload("""{"online":true,"deviceId":"$deviceId"}""".toByteArray(Charsets.UTF_8))
                    .qos(MqttQos.AT_LEAST_ONCE).retain(true).send()
            }

            // Runs once the subscribes and the publish have been sent, not acknowledged, since
            // send() only returns futures.
            client.onConnected?.invoke()

            // Report the active publish job's progress after connecting.
            client.publishProgress()
        }
    }
}
