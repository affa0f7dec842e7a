package com.elrozo.plugin.engine.config;

import java.util.ArrayList;
import java.util.List;

/**
 * How a plug-in runs in the host: the APKs of shared libraries its classes may depend on, whether
 * its receivers and content providers are installed, and whether its LoadedApk reports the host's
 * package name.
 */
public class PluginGlobalConfigure {

    public final List<String> sharedLibraries = new ArrayList<String>();
    public boolean installReceiver = true;
    public boolean installContentProvider = true;
    public boolean useHostPackageName = false;
}
