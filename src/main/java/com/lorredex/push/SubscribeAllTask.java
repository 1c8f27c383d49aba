/*
 * Resubscribes the shared broker client to every saved topic in one call after a connect, on a
 * pool thread. It works only when the saved subscription-dirty flag is set, and clears that flag
 * after a successful subscribe; when the flag is clear or the subscribe fails it returns false.
 */
package com.lorredex.push;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

final class SubscribeAllTask extends AsyncTask<Void, Void, Boolean> {
    private PushServiceManager owner;

    SubscribeAllTask(PushServiceManager owner) {
        this.owner = owner;
    }

    @Override
    protected final Boolean doInBackground(final Void... params) {
        try {
            Set<String> topics = InstallSaveCallback.getTopics(this.owner.context);
            String[] channels = topics.toArray(new String[topics.size()]);

            Object[] subscription;
            // With the flag clear, subscription stays an empty array and the length check below
            // returns false with no broker call.
            if (InstallSaveCallback.isSubscriptionDirty(this.owner.context)) {
                ArrayList<String> topicsList = new ArrayList<>();
                ArrayList<Integer> qosList = new ArrayList<>();
                //Add the selected topics
                for (String topic : channels) {
                    // getUserTopic maps a plain name like "news" to app/<appId>/user/<userId>/news
                    // and "bob/news" to app/<appId>/user/bob/news.
                    topicsList.add(this.owner.getUserTopic(topic));
                    qosList.add(1);
                }
                //Always subscribe on installationId topic
                topicsList.add(this.owner.getUserTopic(this.owner.installationId));
                // The entry just added is the installation id as a one-segment name, so it lands
                // under the current user; it is added even when no topics are saved.
                qosList.add(1);

                //Add delivery report topic
                boolean deliveryTopicEnabled = AdpPushClient.get().deliveryTopicEnabled();
                if (deliveryTopicEnabled) {
                    // The trailing # wildcard covers every delivery topic below this user.
                    topicsList.add(new StringBuilder("app")
                            .append("/")
                            .append(this.owner.appId)
                            .append("/delivery/").append(this.owner.userId).append("/#")
                            .toString());
                    qosList.add(1);
                }
                // Copies the boxed QoS list into the int array that the multi-topic subscribe
                // takes, index for index with topicsList.
                int[] requestedQos = new int[qosList.size()];
                int i = 0;
                for (Integer qos : qosList) {
                    requestedQos[i++] = qos;
                }
                subscription = new Object[]{topicsList.toArray(new String[topicsList.size()]), requestedQos};
            } else {
                subscription = new Object[]{};
            }

            if (subscription.length == 0) {
                return false;
            }

            //subscribe to the topic
            Logger.i(PushServiceManager.CLASS_NAME, "Subscribing to " + Arrays.toString((String[]) subscription[0]));
            PushServiceManager.connection.client.subscribe((String[]) subscription[0], (int[]) subscription[1]);
            Logger.i(PushServiceManager.CLASS_NAME, "Subscribed to " + Arrays.toString((String[]) subscription[0]));
            InstallSaveCallback.setSubscriptionDirty(this.owner.context, false);

        } catch (Exception e) {
            Logger.e(PushServiceManager.CLASS_NAME, "Subscription Error", e);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean o) {
        o.booleanValue();
    }
}
