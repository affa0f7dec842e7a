package com.mx.garralia.web.js;

/**
 * A script known by its key, optionally with the Java object that the script talks to; that object
 * is injected into pages under the same key (window.&lt;key&gt;).
 */
public class JsObject {
    private final String mKey;
    private final JsFileCode mCode;

    public JsObject(String key, JsFileCode code) {
        mKey = key;
        mCode = code;
    }

    public String getKey() {
        return mKey;
    }

    public String getJsScript() {
        return mCode.getCode();
    }

    /**
     * The name under which the Java object is injected into pages; the key unless the script
     * itself defines a global of that name.
     */
    public String getInterfaceName() {
        return mKey;
    }

    /**
     * The object to inject into pages, or null for a script that needs none.
     */
    public Object getJavaObject() {
        return null;
    }

    /**
     * Whether the script is run on every page once it has loaded.
     */
    public boolean runsOnEveryPage() {
        return false;
    }
}
