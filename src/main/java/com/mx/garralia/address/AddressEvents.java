/*
 * Defines the bus event for address data changes, carrying either a query or one of two clear
 * actions.
 */
package com.mx.garralia.address;

/**
 * 地址兰事件
 * 该类中定义了在地址兰模块中事件
 */
public class AddressEvents {

    public static class DataChangedEvent {

        public static String ACTION_CLEAR_HISTORY = "clear_history_data";
        public static String ACTION_CLEAR_HOTWORDS = "clear_hotword_data";

        public String query;
        public String action;
    }
}
