package app.mqtt

import android.util.Log

import io.netty.channel.EventLoop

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
) : (v3.a_2?, Throwable?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        connAck: v3.a_2?,
        error: Throwable?,
    ) {
        // Any failure leaves the client marked disconnected and schedules one delayed retry, as
        // long as the scope is still active.
        if (error != null) {
            Log.w("MqttDeviceClient", "Connect failed: ${error.message}")
            client.connected.set(false)
            val s = client.scope
            // Without a live scope no retry is scheduled, so a failure before connect() or after
            // the scope is cancelled is final.
            if (s != null && s.isActive) {
                // Only one pending retry may exist, so a newer failure replaces the older delayed
                // attempt instead of stacking it.
                client.connectJob?.cancel()
                client.connectJob =
                    s.launch(Dispatchers.IO) {
                        val base = 2_000L
                        val max = 30_000L
                        // The delay doubles per attempt and is capped at 30 s: attempts 0..3 give
                        // 2, 4, 8 and 16 s, and 4 or more gives 32 or 64 s, clamped to 30 s.
                        // Capping the shift at 5 keeps it from overflowing as attempts keep
                        // growing.
                        val backoff = (base shl client.reconnectAttempts.coerceAtMost(5)).coerceAtMost(max)
                        // The count goes up before waiting, so the next failure uses the longer
                        // delay.
                        client.reconnectAttempts++
                        delay(backoff)
                        client.connectToBroker()
                    }
            }
        } else {
            Log.i("MqttDeviceClient", "Connected — deviceId=$deviceId")
            client.connected.set(true)
            // Reset on success, so the next failure starts again at 2 s.
            client.reconnectAttempts = 0

            val mqtt = client.mqttClient
            if (mqtt != null) {
                // Each topic gets its own subscribe request with exactly one subscription.
                for (suffix in listOf("commands", "manifest", "emergency")) {
                    val userProperties = e3.g_2.c
                    val subscribeBuilder = d4.d_2(2)
                    val topic = client.topicFor(suffix)
                    val subscriptionBuilder = d4.d_2(0)
                    subscriptionBuilder.d = e5.a_2.a
                    subscriptionBuilder.b = e5.a_2.b
                    k4.b_2.f(topic, "Topic filter")
                    e3.i.a(topic, "Topic filter")
                    e3.i.b(topic, "Topic filter")
                    val topicFilter: e3.c_2
                    // A shared filter has the form "$share/<name>/<filter>", and index 7 is the
                    // first character after "$share/".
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
                        // The next character was '/' or the end of the string, so the share name
                        // is empty.
                        if (index == 7) {
                            throw IllegalArgumentException("Share name must be at least one character long.")
                        }
                        // The shared prefix must be followed by '/' and at least one filter
                        // character. For example, "$share/g/" stops at index 8, which is length -
                        // 1, so it is rejected.
                        if (index >= topic.length - 1) {
                            throw IllegalArgumentException("Topic filter must be at least one character long.")
                        }
                        // Skip the '/' so the filter starts right after the share name.
                        index++
                        val shared = e3.b_2(topic, e3.c_2.k(index, topic))
                        topicFilter = shared
                        shared.k = -1
                    } else {
                        topicFilter = e3.c_2(topic, e3.c_2.k(0, topic))
                    }
                    subscriptionBuilder.c = topicFilter
                    subscriptionBuilder.d = n4.a_2.AT_LEAST_ONCE
                    k4.b_2.h(subscriptionBuilder.c as e3.c_2, "Topic filter")
                    subscribeBuilder.b(
                        d4.c_2(
                            subscriptionBuilder.c as e3.c_2,
                            subscriptionBuilder.d as n4.a_2,
                            false,
                            subscriptionBuilder.b,
                            false,
                        ),
                    )
                    // Always holds here, since one subscription was just added.
                    if (subscribeBuilder.b <= 0) {
                        throw IllegalStateException("At least one subscription must be added.")
                    }
                    val subscriptions = subscribeBuilder.d()
                    val subscribe = d4.b_2(subscriptions, userProperties)
                    k4.b_2.g(subscribe, d4.b_2::class.java, "Subscribe")
                    val clientConfig = (mqtt.f as b1.d_2).f as w2.c_2
                    val scheduler = w2.e_2.c.b
                    d6.a_2.a(scheduler, "scheduler is null")
                    val subAckFuture = i4.b_2()
                    var future: CompletableFuture<*> = subAckFuture
                    try {
                        val observer: y5.g_2 = h6.a_2(subAckFuture, scheduler)
                        try {
                            val connection = (clientConfig.b.c as x5.d_2).get() as o3.d_2
                            val flow = o3.a_2(observer, clientConfig)
                            observer.b(flow)
                            (flow.f as EventLoop)
                                .execute(androidx.media3.common.util.f_2(connection, flow, subscribe))
                        } catch (e: NullPointerException) {
                            // A NullPointerException passes through unchanged. Any other throwable
                            // is rethrown as a NullPointerException with the original as its
                            // cause.
                            throw e
                        } catch (e: Throwable) {
                            c8.l_2.Z(e)
                            val npe = NullPointerException("subscribeActual failed")
                            npe.initCause(e)
                            throw npe
                        }
                    } catch (e: NullPointerException) {
                        throw e
                    } catch (e: Throwable) {
                        c8.l_2.Z(e)
                        val npe = NullPointerException("subscribeActual failed")
                        npe.initCause(e)
                        throw npe
                    }
                    // With more than one subscription the completion is routed through a new
                    // future, and the logging callback attaches to that one.
                    if (subscriptions.size != 1) {
                        val single = CompletableFuture<Any?>()
                        future.whenComplete(g3.b_2(4, single))
                        future = single
                    }
                    // Failures are only logged and are not retried until the next successful
                    // connect.
                    val onSubscribed: (e4.a_2?, Throwable?) -> Unit =
                        { _, subError ->
                            if (subError != null) {
                                Log.w("MqttDeviceClient", "Subscribe failed [$suffix]: ${subError.message}")
                            } else {
                                Log.d("MqttDeviceClient", "Subscribed: ${client.topicFor(suffix)}")
                            }
                        }
                    (future as CompletableFuture<e4.a_2?>).whenComplete(onSubscribed)
                }
            }

            // Publish retained online status
            val statusClient = client.mqttClient
            if (statusClient != null) {
                // This retained "online" message on the status topic mirrors the retained
                // "offline" will set in connectToBroker.
                val statusPublish = y3.b_2(w2.a_2(0, statusClient)).b(client.topicFor("status")) as y3.b_2
                statusPublish.b =
                    ByteBuffer.wrap("""{"online":true,"deviceId":"$deviceId"}""".toByteArray(Charsets.UTF_8))
                statusPublish.c = n4.a_2.AT_LEAST_ONCE
                statusPublish.d = true
                statusPublish.c()
            }

            // Runs right after the subscribes and the status publish are issued, without waiting
            // for their acknowledgements.
            client.onConnected?.invoke()

            // Report the active publish job's progress after connecting.
            client.publishProgress()
        }
    }
}
