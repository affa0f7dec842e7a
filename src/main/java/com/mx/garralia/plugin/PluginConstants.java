package com.mx.garralia.plugin;

/**
 * Statuses, locations and ids of the plug-ins the plug-in manager lists.
 */
public class PluginConstants {

    public static final int STATUS_UNINSTALLED = 0;
    public static final int STATUS_INSTALLED = 1;

    /** Where an installed plug-in's entry is shown. */
    public static final int LOCATION_ACCOUNT_CENTER = 1;
    public static final int LOCATION_SETTING = 2;

    /** The disposable-mail plug-in, in the account centre. */
    public static final String MAIL_PLUGIN_ID = "fake_mail";
    /** The ad-block plug-in, in settings. */
    public static final String ADBLOCK_PLUGIN_ID = "adblock";
}
