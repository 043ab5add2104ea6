/*
 * Mqtt5Message subtype whose default getType always reports PUBREC, so implementers need not
 * override it.
 */
package mqtt.pubrec;

import com.hivemq.client.mqtt.mqtt5.message.Mqtt5Message;
import com.hivemq.client.mqtt.mqtt5.message.Mqtt5MessageType;

public interface PubRecPacket extends Mqtt5Message {
    @Override
    default Mqtt5MessageType getType() {
        return Mqtt5MessageType.PUBREC;
    }
}
