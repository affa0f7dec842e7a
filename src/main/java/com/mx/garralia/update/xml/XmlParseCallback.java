package com.mx.garralia.update.xml;

import org.xmlpull.v1.XmlPullParser;

/**
 * Receives every parse event of an {@link XmlConfigParser} run, with the parser positioned on it.
 * A handler may read further (for example a whole element with
 * {@link XmlHandlerBase#parseDocument(XmlPullParser)}); the run goes on from where it stopped.
 */
public interface XmlParseCallback {
    void handleTag(XmlPullParser parser, int eventType);
}
