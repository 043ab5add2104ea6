package mqtt.pubrec;

import mqttmessage.MqttPacket;
import mqttmessage.PacketType;

/**
 * Implementers get their packet type for free and need not override getType.
 */
public interface PubRecPacket extends MqttPacket {
    @Override
    default PacketType getType() {
        return PacketType.PUBREC;
    }
}
