package com.mx.garralia.event;

/**
 * A browser setting changed.
 */
public class SettingChangeEvent {
}
