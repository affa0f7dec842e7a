package com.mx.garralia.event;

/**
 * The home page is being opened from the news feed.
 */
public class HomePerformOpenEvent {
}
