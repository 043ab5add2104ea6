package app.mqtt

import android.util.Log
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish
import java.util.function.Consumer
import org.json.JSONObject

/**
 * Takes every publish the broker delivers and routes its UTF-8 JSON by the topic's last level:
 * "emergency" to the message listener, "commands" and "manifest" to the status listener.
 */
class IncomingPublishConsumer(private val client: MqttDeviceClient) : Consumer<Mqtt5Publish> {
    override fun accept(publish: Mqtt5Publish) {
        val channel = publish.topic.levels.last()
        val json = try {
            JSONObject(String(publish.payloadAsBytes, Charsets.UTF_8))
        } catch (e: Exception) {
            Log.w("MqttDeviceClient", "Non-JSON publish on ${publish.topic} dropped")
            return
        }
        when (channel) {
            "emergency" -> client.messageListener?.invoke(json)
            "commands", "manifest" -> client.statusListener?.invoke(channel, json)
            else -> Log.d("MqttDeviceClient", "Publish on ${publish.topic} ignored")
        }
    }
}
