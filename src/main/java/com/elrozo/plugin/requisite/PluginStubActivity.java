package com.elrozo.plugin.requisite;

import android.app.Activity;

/**
 * The host activity that stands in the system's records for a plug-in activity: the activity
 * manager starts it, and ActivityThreadService puts the plug-in's activity in its place before the
 * thread creates it.
 */
public class PluginStubActivity extends Activity {
}
