// Stand-in for the MQTT message (Eclipse Paho mqttv3 MqttMessage under another name).
package org.MRR.NZV.NZV.NZV;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class UFF extends MqttMessage {

    /** Copy of a message Paho received or delivered. */
    public UFF(MqttMessage message) {
        super(message.getPayload());
        setQos(message.getQos());
        setRetained(message.isRetained());
        setDuplicate(message.isDuplicate());
        setId(message.getId());
    }
}
