// Stand-in for the MQTT delivery token (Eclipse Paho mqttv3 IMqttDeliveryToken under another name).
package org.MRR.NZV.NZV.NZV;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

public interface HUI_2 extends IMqttDeliveryToken {

    /** The message being delivered, or null once Paho has released it after delivery. */
    @Override
    UFF getMessage() throws HXH;
}
