package com.mx.garralia.event;

/**
 * Traceless (private) browsing was switched on or off.
 */
public class TracelessEvent {
}
