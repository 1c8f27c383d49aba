// Stand-in for the MQTT client interface (Eclipse Paho mqttv3 IMqttClient under another name), plus an explicit keep-alive.
package org.MRR.NZV.NZV.NZV;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;

public interface OJW_2 extends IMqttClient {

    /** Pings the broker now if the connection has been idle for the keep-alive interval. */
    void sendKeepAlive() throws MqttException;
}
