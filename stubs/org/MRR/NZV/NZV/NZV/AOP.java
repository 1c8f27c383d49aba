// Stand-in for the MQTT client class (Eclipse Paho mqttv3 MqttClient under another name); it is the real Paho client.
package org.MRR.NZV.NZV.NZV;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;

public class AOP extends MqttClient implements OJW_2 {

    /** A null persistence makes Paho keep in-flight messages in memory. */
    public AOP(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
        super(serverURI, clientId, persistence);
    }

    /**
     * Sends a PINGREQ if the keep-alive interval has run out since the last exchange. A ping left
     * unanswered makes Paho drop the connection, which reaches the callback's connectionLost.
     */
    @Override
    public void sendKeepAlive() throws MqttException {
        aClient.checkPing(null, null);
    }
}
