package com.mx.garralia.event;

/**
 * Asks an open search dialog to close.
 */
public class SearchDialogDismissEvent {
}
