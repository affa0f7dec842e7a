package com.mx.garralia.event;

/**
 * The add-quick-dial-item dialog has closed.
 */
public class AddQuickDialItemDialogStopEvent {
}
