package com.lorredex.push;

/**
 * Base of everything that arrives on the realtime connection. The id is the de-duplication key
 * (a message without one is dropped); the channel is where it arrived.
 */
public abstract class ChabokMessage {
    /**
     * Both stay null until set; subclasses set the id from their payload.
     */
    private String id;
    private String channel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * The broadcast action that announces this kind of message.
     */
    public abstract String getIntentType();
}
