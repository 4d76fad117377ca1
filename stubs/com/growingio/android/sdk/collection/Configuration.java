package com.growingio.android.sdk.collection;

/**
 * Stand-in for GrowingIO's start configuration (the GrowingIO SDK can't be had here).
 */
public class Configuration {
    boolean useId;
    String channel;

    public Configuration useID() {
        useId = true;
        return this;
    }

    public Configuration setChannel(String channel) {
        this.channel = channel;
        return this;
    }
}
