// Stand-in for the MQTT callback (Eclipse Paho mqttv3 MqttCallback under another name). Paho calls the
// MqttMessage / IMqttDeliveryToken forms; the default methods hand them on as UFF / HUI_2.
package org.MRR.NZV.NZV.NZV;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;

public interface VMB extends MqttCallback {

    void messageArrived(String topic, UFF message) throws Exception;

    void deliveryComplete(HUI_2 token);

    @Override
    default void messageArrived(String topic, MqttMessage message) throws Exception {
        messageArrived(topic, new UFF(message));
    }

    @Override
    default void deliveryComplete(final IMqttDeliveryToken token) {
        deliveryComplete(new HUI_2() {
            @Override
            public UFF getMessage() throws HXH {
                try {
                    MqttMessage message = token.getMessage();
                    return message == null ? null : new UFF(message);
                } catch (MqttException e) {
                    throw new HXH(e);
                }
            }

            @Override public String[] getTopics() { return token.getTopics(); }
            @Override public int getMessageId() { return token.getMessageId(); }
            @Override public void waitForCompletion() throws MqttException { token.waitForCompletion(); }
            @Override public void waitForCompletion(long timeout) throws MqttException { token.waitForCompletion(timeout); }
            @Override public boolean isComplete() { return token.isComplete(); }
            @Override public MqttException getException() { return token.getException(); }
            @Override public void setActionCallback(IMqttActionListener listener) { token.setActionCallback(listener); }
            @Override public IMqttActionListener getActionCallback() { return token.getActionCallback(); }
            @Override public IMqttAsyncClient getClient() { return token.getClient(); }
            @Override public void setUserContext(Object userContext) { token.setUserContext(userContext); }
            @Override public Object getUserContext() { return token.getUserContext(); }
            @Override public int[] getGrantedQos() { return token.getGrantedQos(); }
            @Override public boolean getSessionPresent() { return token.getSessionPresent(); }
            @Override public MqttWireMessage getResponse() { return token.getResponse(); }
        });
    }
}
