/*
 * Carries a quick-dial event code for the bus; nothing here assigns eventData, so getEventData
 * returns 0.
 */
package com.mx.garralia.quickdial;

public class QuickDialEvent {
	public static final int EVENT_FOLDER_UPDATE_UI = 0;
	public static final int EVENT_QUICKDIAL_DATA_UI = 1;
	public static final int EVENT_QUICKDIAL_UPDATE_SCROLL_HEIGHT = 2;
	public static final int EVENT_DOWNLOAD_FINISH_UPDATE = 3;
	public static final int EVENT_QUICKDIAL_ADD = 4;
	public static final int EVENT_QUICKDIAL_DELETE = 5;
	
	/**
	 * Starts at -1, but the only constructor overwrites it with the given code.
	 */
	private int eventType = -1;
	private int eventData = 0;
	public QuickDialEvent(int event){
		eventType = event;
	}
	
	public int getEventType(){
		return eventType;
	}
	public int getEventData(){
		return eventData;
	}
}
