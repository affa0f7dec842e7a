package com.mx.garralia.update.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Base of the parse handlers, with a helper that turns the element under the parser into a DOM
 * document.
 */
public abstract class XmlHandlerBase implements XmlParseCallback {

    /**
     * Reads the element whose start tag the parser is on, with its attributes, children and text,
     * into a new document (the element becomes its document element). The parser is left on the
     * element's end tag. A stream that breaks off gives the part read so far.
     */
    public static Document parseDocument(XmlPullParser parser) {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        Node current = doc;
        try {
            int depth = 0;
            int eventType = parser.getEventType();
            do {
                if (eventType == XmlPullParser.START_TAG) {
                    Element element = doc.createElement(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    current.appendChild(element);
                    current = element;
                    depth++;
                } else if (eventType == XmlPullParser.END_TAG) {
                    current = current.getParentNode();
                    depth--;
                } else if (eventType == XmlPullParser.TEXT && depth > 0) {
                    current.appendChild(doc.createTextNode(parser.getText()));
                }
                if (depth == 0) {
                    break;
                }
                eventType = parser.next();
            } while (eventType != XmlPullParser.END_DOCUMENT);
        } catch (XmlPullParserException | IOException e) {
            // the document keeps what was read before the stream broke off
            return doc;
        }
        return doc;
    }
}
