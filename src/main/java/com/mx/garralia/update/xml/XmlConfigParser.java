package com.mx.garralia.update.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pull-parses an XML stream (server config, downloaded resources) and hands each event to its
 * callback.
 */
public class XmlConfigParser {
    private final XmlParseCallback callback;

    public XmlConfigParser(XmlParseCallback callback) {
        this.callback = callback;
    }

    /** Parses the whole stream (UTF-8 unless it declares otherwise); the caller closes it. */
    public void parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            callback.handleTag(parser, eventType);
            eventType = parser.next();
        }
    }
}
