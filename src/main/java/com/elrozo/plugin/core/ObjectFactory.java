package com.elrozo.plugin.core;

import com.elrozo.plugin.engine.Plugin;
import com.elrozo.plugin.loader.PluginClassLoader;

/** Finds the plug-in that an activity, application or service object belongs to. */
public final class ObjectFactory {

    private ObjectFactory() {
    }

    /** The plug-in whose class loader loaded the object's class; null for host objects. */
    public static Plugin lookUp(Object object) {
        if (object == null) {
            return null;
        }
        ClassLoader loader = object.getClass().getClassLoader();
        return loader instanceof PluginClassLoader ? ((PluginClassLoader) loader).getPlugin() : null;
    }
}
