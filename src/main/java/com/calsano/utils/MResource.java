package com.calsano.utils;

import android.content.Context;

/**
 * Looks up resource ids by type and name, so the launcher's code does not depend on the R class
 * of the app it is built into.
 */
public final class MResource {

    private MResource() {
    }

    /** The id of the resource of the given type ("layout", "id", "string", ...) and name, or 0. */
    public static int getIdByName(Context context, String className, String name) {
        return context.getResources().getIdentifier(name, className, context.getPackageName());
    }
}
