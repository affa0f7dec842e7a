package com.mx.garralia.event;

/**
 * A site icon was stored, so lists that show icons can refresh.
 */
public class FaviconEvent {
}
