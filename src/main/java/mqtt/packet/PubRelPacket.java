package mqtt.packet;

import pubrelapi.PubRel;
import pubrelapi.ReasonCode;

import messagedata.LoadResult;
import messagedata.NetworkCallbackListener;

import mqttbase.MqttPacketBase;

import mqttmessage.MqttProperties;

import formatting.Formatter;

/**
 * PubRel MQTT packet.
 */
public final class PubRelPacket extends MqttPacketBase implements PubRel {

    /**
     * Reason code for a release that completed normally; shared by every instance.
     */
    public static final ReasonCode successReason = ReasonCode.SUCCESS;

    /**
     * Only another PubRelPacket can be equal, and the class is final, so no subclass can break
     * symmetry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PubRelPacket)) return false;
        return isEqualTo((PubRelPacket)o);
    }

    @Override
    public int hashCode() {
        return computeHash();
    }

    @Override
    public String toString() {
        // The properties are appended right after the reason code, with no separator added here.
        return "MqttPubRel{" +
                "reasonCode=" + reasonCode +
                Formatter.format(this.getProperties()) +
                '}';
    }

    /**
     * All state, including the packet identifier, is held by the base class.
     */
    public PubRelPacket(int packetIdentifier, MqttProperties properties, NetworkCallbackListener callback, LoadResult cleanTaskList) {
        super(packetIdentifier, properties, callback, cleanTaskList);
    }
}
