/*
 * Shows a full-screen overlay with one card per tab of the manager and keeps scaled-down page
 * snapshots for those cards. The one shared instance is set up with init and, optionally, attachTo
 * and setListener before show is called. show picks a parent, removes any earlier overlay, builds
 * a new view tree and adds it on top. Taps on cards, buttons or the backdrop hide the overlay or
 * report to the listener. updateSnapshot stores bitmaps in ClientViewCache by group id, and
 * buildCard reads them back.
 */
package com.mx.garralia.multiwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.web.core.ClientViewCache;
import com.mx.garralia.web.core.ClientViewManager;
import com.mx.garralia.web.core.MxBrowserClientView;
import com.mx.brisarex.utils.Logger;

import java.lang.ref.WeakReference;

/**
 * The multi-window page: a card per open tab (snapshot and title), over the home screen or the
 * page. A card is tapped to select its tab or closed with its button; "new tab" and "close all"
 * sit below. Snapshots are taken when a page finishes loading and kept in ClientViewCache.
 */
public class MultiWindowPage {
    private static final String LOGTAG = "MultiWindowPage";
    /**
     * The snapshot is a third of the view's size each way: a 1080x1920 view gives a 356x633
     * bitmap, because the int cast truncates 356.4 and 633.6.
     */
    private static final float SNAPSHOT_SCALE = 0.33f;

    /** show(FROM_HOME) from the home screen, show(FROM_WEB) from a page. */
    public static final int FROM_HOME = 0;
    public static final int FROM_WEB = 1;

    /**
     * Callbacks for the user's choices. onNewTab, onSelectWindow and onCloseAllWindow fire after
     * the overlay is hidden. onWindowRemove fires while it is still up, and hide follows only if
     * that card was the last one.
     */
    public interface MultiWindowEventListener {
        void onNewTab();

        void onSelectWindow(ClientViewManager.WindowItem item);

        void onWindowRemove(ClientViewManager.WindowItem item, boolean slide);

        void onCloseAllWindow();
    }

    private static MultiWindowPage sInstance;

    /**
     * Held weakly so the singleton does not keep the activity alive. Starting with an empty
     * reference lets get() return null before init.
     */
    private WeakReference<Activity> mActivity = new WeakReference<>(null);
    private ClientViewManager<?> mManager;
    /**
     * Also weak and empty until attachTo, so findParent can fall back to the activity's content
     * view.
     */
    private WeakReference<FrameLayout> mRoot = new WeakReference<>(null);
    private MultiWindowEventListener mListener;
    /**
     * The overlay currently built, or null when hidden. show replaces it with a fresh tree each
     * time.
     */
    private FrameLayout mPage;
    /**
     * -1 while nothing is shown, otherwise the from value passed to the last show.
     */
    private int mShownFrom = -1;

    /**
     * Created lazily under the class lock, so callers on any thread get the same instance.
     */
    public static synchronized MultiWindowPage getInstance() {
        if (sInstance == null) {
            sInstance = new MultiWindowPage();
        }
        return sInstance;
    }

    private MultiWindowPage() {
    }

    /**
     * The tabs to show are those of this manager.
     */
    public void init(Activity activity, ClientViewManager<?> manager) {
        mActivity = new WeakReference<>(activity);
        mManager = manager;
    }

    /**
     * The home screen's root, over which the page shows when opened from home.
     */
    public void attachTo(FrameLayout root) {
        mRoot = new WeakReference<>(root);
    }

    public void setListener(MultiWindowEventListener listener) {
        mListener = listener;
    }

    public int getWindowCount() {
        // 0 before init has supplied a manager.
        return mManager == null ? 0 : mManager.getCount();
    }

    public boolean isShowing() {
        // Counts as showing only while the built page is still attached to a parent.
        return mPage != null && mPage.getParent() != null;
    }

    /**
     * Keeps a small picture of the page for its card.
     */
    public void updateSnapshot(MxBrowserClientView clientView) {
        View view = clientView.getView();
        int width = view.getWidth();
        int height = view.getHeight();
        // A view that is not laid out yet has zero size, and createBitmap would throw. Without a
        // group id there is no cache key.
        if (width <= 0 || height <= 0 || clientView.getGroupId() == null) {
            return;
        }
        try {
            // RGB_565 takes 2 bytes per pixel instead of 4, halving the memory, and drops
            // transparency.
            Bitmap bitmap = Bitmap.createBitmap((int) (width * SNAPSHOT_SCALE), (int) (height * SNAPSHOT_SCALE),
                    Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            // Scaling the canvas makes view.draw render the whole view into the smaller bitmap.
            canvas.scale(SNAPSHOT_SCALE, SNAPSHOT_SCALE);
            view.draw(canvas);
            ClientViewCache.getInstance().putSnapshot(clientView.getGroupId(), bitmap);
        } catch (OutOfMemoryError e) {
            Logger.logWarn(LOGTAG, "no memory for snapshot");
        }
    }

    /**
     * Shows the cards of the open tabs over the home screen (FROM_HOME) or the page (FROM_WEB).
     */
    public void show(int from) {
        ViewGroup parent = findParent(from);
        if (parent == null) {
            Logger.logWarn(LOGTAG, "nowhere to show the multi-window page");
            return;
        }
        // Removing any previous overlay first keeps at most one attached, even when show is called
        // twice or with a different from.
        hide();
        mShownFrom = from;
        mPage = buildPage(parent.getContext());
        // Added as the last child, so it draws above the parent's other children and covers them
        // fully.
        parent.addView(mPage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void hide() {
        if (mPage != null && mPage.getParent() instanceof ViewGroup) {
            ((ViewGroup) mPage.getParent()).removeView(mPage);
        }
        mPage = null;
        mShownFrom = -1;
    }

    /**
     * FROM_HOME uses the attached root when it is still alive. Otherwise the activity's content
     * view is used, and if the activity is gone, the root, which may be null. Example: FROM_WEB
     * with both set gives the content view.
     */
    private ViewGroup findParent(int from) {
        FrameLayout root = mRoot.get();
        if (from == FROM_HOME && root != null) {
            return root;
        }
        Activity activity = mActivity.get();
        if (activity != null) {
            return (ViewGroup) activity.findViewById(android.R.id.content);
        }
        return root;
    }

    private FrameLayout buildPage(final Context context) {
        int padding = context.getResources().getDimensionPixelSize(R.dimen.common_s3);
        FrameLayout page = new FrameLayout(context);
        // Alpha 0xe6 is 230 of 255, about 90% opaque, so the screen beneath stays faintly visible.
        page.setBackgroundColor(Color.argb(0xe6, 0x20, 0x20, 0x20));
        // A clickable backdrop dismisses the overlay on taps outside cards and buttons, and keeps
        // touches from reaching the views beneath.
        page.setClickable(true);
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);

        ScrollView scroll = new ScrollView(context);
        final LinearLayout cards = new LinearLayout(context);
        cards.setOrientation(LinearLayout.VERTICAL);
        cards.setPadding(padding, padding, padding, padding);
        scroll.addView(cards);
        // Height 0 with weight 1 gives the scroll view all the space the button bar leaves, so the
        // bar stays on screen however many cards there are.
        column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        if (mManager != null) {
            for (int i = 0; i < mManager.getCount(); i++) {
                ClientViewManager.WindowItem item = mManager.getItem(i);
                // A reference comparison marks the card of the manager's current tab, which
                // buildCard colors differently.
                cards.addView(buildCard(context, cards, item, item == mManager.getCurrentItem()));
            }
        }

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER);
        Button newTab = new Button(context);
        newTab.setText(R.string.multi_window_new_tab);
        newTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding before calling the listener means the overlay is already gone when the
                // new tab is opened.
                hide();
                if (mListener != null) {
                    mListener.onNewTab();
                }
            }
        });
        bar.addView(newTab);
        Button closeAll = new Button(context);
        closeAll.setText(R.string.multi_window_close_all);
        closeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (mListener != null) {
                    mListener.onCloseAllWindow();
                }
            }
        });
        bar.addView(closeAll);
        column.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        page.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return page;
    }

    private View buildCard(Context context, final LinearLayout cards, final ClientViewManager.WindowItem item,
            boolean current) {
        int padding = context.getResources().getDimensionPixelSize(R.dimen.common_s3);
        final LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(padding, padding, padding, padding);
        card.setBackgroundColor(current ? Color.rgb(0x50, 0x70, 0x90) : Color.rgb(0x40, 0x40, 0x40));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(context);
        String text = item.getTitle();
        // Falls back to the URL when the title is null or empty.
        title.setText(TextUtils.isEmpty(text) ? item.getUrl() : text);
        title.setTextColor(Color.WHITE);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button close = new Button(context);
        close.setText("\u00d7");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card is removed in place, so the list updates without rebuilding the page.
                cards.removeView(card);
                if (mListener != null) {
                    mListener.onWindowRemove(item, false);
                }
                // Once the last card is closed, nothing is left to pick, so the overlay closes.
                if (cards.getChildCount() == 0) {
                    hide();
                }
            }
        });
        header.addView(close);
        card.addView(header);

        // A tab without a cached snapshot gets no image view.
        Bitmap snapshot = ClientViewCache.getInstance().getSnapshot(item.getGroupId());
        if (snapshot != null) {
            ImageView image = new ImageView(context);
            image.setImageBitmap(snapshot);
            image.setAdjustViewBounds(true);
            card.addView(image);
        }
        // The close button handles its own taps, so only taps elsewhere on the card select the
        // tab.
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (mListener != null) {
                    mListener.onSelectWindow(item);
                }
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bottom margin spaces the cards by the same dimension used for padding.
        params.bottomMargin = padding;
        card.setLayoutParams(params);
        return card;
    }
}
