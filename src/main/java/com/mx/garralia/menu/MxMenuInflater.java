/*
 * Turns a menu XML resource into MenuBuilder entries and hands them to either menu type; both
 * inflate overloads run the same parse and add the entries in document order. The parser is walked
 * event by event, and only start tags named item are read, at any depth. Other tags are passed
 * over.
 */
package com.mx.garralia.menu;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.mx.garralia.menu.core.MenuBuilder;
import com.mx.garralia.widget.MxPopupMenu;
import com.mx.brisarex.utils.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads menus from res/xml: a &lt;menu&gt; of &lt;item android:id android:title
 * [android:icon]&gt; entries. The item's id becomes the entry's command id.
 */
public class MxMenuInflater {
    private static final String TAG = "MxMenuInflater";
    /**
     * Attributes are looked up by this namespace URI, so an item's attributes must carry the
     * android prefix; unprefixed ones read as absent.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Context mContext;

    public MxMenuInflater(Context context) {
        mContext = context;
    }

    public void inflate(int xmlRes, MxContextMenu menu) {
        for (MenuBuilder item : parse(xmlRes)) {
            menu.add(item);
        }
    }

    public void inflate(int xmlRes, MxPopupMenu menu) {
        for (MenuBuilder item : parse(xmlRes)) {
            menu.add(item);
        }
    }

    private List<MenuBuilder> parse(int xmlRes) {
        List<MenuBuilder> items = new ArrayList<>();
        XmlResourceParser parser = mContext.getResources().getXml(xmlRes);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    // A missing id gives command id 0, and a missing icon gives icon 0, which
                    // MxMenuImpl's item view treats as no icon.
                    int id = parser.getAttributeResourceValue(ANDROID_NS, "id", 0);
                    int titleRes = parser.getAttributeResourceValue(ANDROID_NS, "title", 0);
                    // A title that is a string resource is resolved here; otherwise the literal
                    // attribute text is used, which is null when the attribute is absent.
                    CharSequence title = titleRes != 0 ? mContext.getText(titleRes)
                            : parser.getAttributeValue(ANDROID_NS, "title");
                    int icon = parser.getAttributeResourceValue(ANDROID_NS, "icon", 0);
                    items.add(new MenuBuilder(id, title, icon));
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // On a parse or read error, the entries read before it are still returned, so a broken
            // file yields a partial or empty menu, not an exception.
            Logger.logError(TAG, "cannot read menu " + xmlRes + ": " + e.getMessage());
        } finally {
            // The parser is closed on both the normal and the error path.
            parser.close();
        }
        return items;
    }
}
