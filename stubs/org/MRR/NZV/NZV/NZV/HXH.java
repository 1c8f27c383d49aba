// Stand-in for the MQTT exception (Eclipse Paho mqttv3 MqttException under another name).
package org.MRR.NZV.NZV.NZV;

import org.eclipse.paho.client.mqttv3.MqttException;

public class HXH extends MqttException {

    public HXH(MqttException cause) {
        super(cause.getReasonCode(), cause);
    }
}
