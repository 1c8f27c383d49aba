// Stand-in for the MQTT client the SDK was built on: Eclipse Paho's MqttClient plus the explicit
// keep-alive that the SDK's keep-alive alarm calls.
package org.eclipse.paho.client.mqttv3;

public class KeepAliveMqttClient extends MqttClient {

    /** A null persistence makes Paho keep in-flight messages in memory. */
    public KeepAliveMqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
        super(serverURI, clientId, persistence);
    }

    /**
     * Sends a PINGREQ if the keep-alive interval has run out since the last exchange. A ping left
     * unanswered makes Paho drop the connection, which reaches the callback's connectionLost.
     */
    public void sendKeepAlive() throws MqttException {
        aClient.checkPing(null, null);
    }
}
