package com.mx.garralia.event;

/**
 * Animates the home page: TARGET_SOURCE 1 dips and springs back, 0 grows back from shrunk.
 */
public class ScaleViewEvent {
    public int TARGET_SOURCE;

    /**
     * The dip-and-spring-back animation.
     */
    public ScaleViewEvent() {
        this(1);
    }

    public ScaleViewEvent(int targetSource) {
        TARGET_SOURCE = targetSource;
    }
}
