// Stand-in for the MQTT connect options (Eclipse Paho mqttv3 MqttConnectOptions under another name).
package org.MRR.NZV.NZV.NZV;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class KEM extends MqttConnectOptions {

    /** MQTT protocol level: 3 for 3.1, 4 for 3.1.1, 0 to let Paho try 3.1.1 then 3.1. */
    public void setBrokerVersion(int version) {
        setMqttVersion(version);
    }
}
