package com.mx.garralia.skinlib.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.skinlib.listener.SkinChangeListener;
import com.mx.garralia.skinlib.loader.SkinLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Views whose background or text colour come from the skin, each with the owner that registered
 * it (an activity, a fragment, a dialog). On a skin change every view gets its resource again
 * from SkinLoader; an owner's views are dropped when its views are destroyed.
 */
public class SkinViewManager {
    public static final String ATTR_BACKGROUND = "background";
    public static final String ATTR_TEXT_COLOR = "textColor";

    private static class SkinItem {
        final Object owner;
        final WeakReference<View> view;
        final String attr;
        final int resId;

        SkinItem(Object owner, View view, String attr, int resId) {
            this.owner = owner;
            this.view = new WeakReference<>(view);
            this.attr = attr;
            this.resId = resId;
        }
    }

    private final List<SkinItem> mItems = new ArrayList<>();

    /**
     * Registers view so that attr (ATTR_BACKGROUND or ATTR_TEXT_COLOR) follows resource resId,
     * and applies it now. A later registration of the same view and attr replaces the earlier.
     */
    public void register(Object owner, View view, String attr, int resId) {
        Iterator<SkinItem> it = mItems.iterator();
        while (it.hasNext()) {
            SkinItem item = it.next();
            if (item.view.get() == view && item.attr.equals(attr)) {
                it.remove();
            }
        }
        SkinItem item = new SkinItem(owner, view, attr, resId);
        mItems.add(item);
        apply(item);
    }

    /**
     * Drops every view registered by owner.
     */
    public void removeFragmentViews(Object owner) {
        Iterator<SkinItem> it = mItems.iterator();
        while (it.hasNext()) {
            if (it.next().owner == owner) {
                it.remove();
            }
        }
    }

    /**
     * Re-applies every registered view; views already collected are dropped.
     */
    public void applySkin() {
        Iterator<SkinItem> it = new ArrayList<>(mItems).iterator();
        while (it.hasNext()) {
            SkinItem item = it.next();
            if (item.view.get() == null) {
                mItems.remove(item);
            } else {
                apply(item);
            }
        }
    }

    public void clear() {
        mItems.clear();
    }

    private static void apply(SkinItem item) {
        View view = item.view.get();
        if (view == null) {
            return;
        }
        SkinLoader loader = SkinLoader.getInstance();
        if (ATTR_BACKGROUND.equals(item.attr)) {
            String type = view.getResources().getResourceTypeName(item.resId);
            if ("color".equals(type)) {
                view.setBackgroundColor(loader.getColor(item.resId));
            } else {
                view.setBackgroundDrawable(loader.getDrawable(item.resId));
            }
        } else if (ATTR_TEXT_COLOR.equals(item.attr) && view instanceof TextView) {
            ((TextView) view).setTextColor(loader.getColorStateList(item.resId));
        }
    }

    /**
     * Calls applySkin on root and on every view below it that is a SkinChangeListener.
     */
    public static void applySkinToTree(View root) {
        if (root == null) {
            return;
        }
        if (root instanceof SkinChangeListener) {
            ((SkinChangeListener) root).applySkin();
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                applySkinToTree(group.getChildAt(i));
            }
        }
    }
}
