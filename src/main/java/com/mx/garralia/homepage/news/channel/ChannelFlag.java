/*
 * Mutable wrapper around one boolean, held in its public field.
 */
package com.mx.garralia.homepage.news.channel;

public class ChannelFlag {

    public boolean enabled;

    public ChannelFlag(boolean value) {
        this.enabled = value;
    }
}
