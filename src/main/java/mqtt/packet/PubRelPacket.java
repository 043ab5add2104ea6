/*
 * MQTT 5 PUBREL packet on HiveMQ's base class, which holds the packet identifier, reason code,
 * optional reason string and user properties. Equality and hashing reuse the base class's
 * partialEquals and partialHashCode and accept only other PubRelPacket instances.
 */
package mqtt.packet;

import com.hivemq.client.mqtt.mqtt5.message.publish.pubrel.Mqtt5PubRel;
import com.hivemq.client.mqtt.mqtt5.message.publish.pubrel.Mqtt5PubRelReasonCode;

import com.hivemq.client.internal.mqtt.datatypes.MqttUserPropertiesImpl;
import com.hivemq.client.internal.mqtt.datatypes.MqttUtf8StringImpl;

import com.hivemq.client.internal.mqtt.message.MqttMessageWithUserProperties;

/**
 * PubRel MQTT packet.
 */
public final class PubRelPacket extends MqttMessageWithUserProperties.WithReason.WithCode.WithId<Mqtt5PubRelReasonCode> implements Mqtt5PubRel {

    /**
     * Shared handle on the SUCCESS reason code.
     */
    public static final Mqtt5PubRelReasonCode successReason = Mqtt5PubRelReasonCode.SUCCESS;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof rejects null and every other message type, even one with equal fields.
        if (!(o instanceof PubRelPacket)) return false;
        return partialEquals((PubRelPacket)o);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as partialEquals, so equal packets get equal hashes.
        return partialHashCode();
    }

    @Override
    public String toString() {
        // The packet identifier, reason code, reason string and user properties, as attributes.
        return "MqttPubRel{" +
                toAttributeString() +
                '}';
    }

    public PubRelPacket(int packetIdentifier, Mqtt5PubRelReasonCode reasonCode, MqttUtf8StringImpl reasonString, MqttUserPropertiesImpl userProperties) {
        // All four values go straight to the base class; nothing is checked here.
        super(packetIdentifier, reasonCode, reasonString, userProperties);
    }
}
