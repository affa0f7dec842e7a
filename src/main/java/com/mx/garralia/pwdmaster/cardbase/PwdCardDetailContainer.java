/*
 * Base view for card detail screens that offers a "copy" popup at the point last touched.
 * initLayout registers a touch listener with the activity that records the coordinates of every
 * ACTION_DOWN. showCopyPopup shows the popup invisibly, anchored to a view, so that it gets
 * measured. repositionPopup then moves it to the touch point and reveals it, retrying through
 * detailPage.handler until the popup has a size. Its copy action puts the trimmed text of
 * copySource on the clipboard. Subclasses must set activity before initLayout, and set detailPage
 * and copySource before the popup is used.
 */
package com.mx.garralia.pwdmaster.cardbase;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.PasswordMasterActivity;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.Logger;

import java.text.SimpleDateFormat;

public class PwdCardDetailContainer extends FrameLayout {
    private static final String LOGTAG = "PwdCardDetailContainer";
    /**
     * Coordinates of the last ACTION_DOWN as the activity delivered it. repositionPopup uses them
     * as window coordinates.
     */
    protected int touchX = 0;
    protected int touchY = 0;
    protected PopupWindow copyPopup = null;
    protected View copySource = null;

    protected int toolbarHeight = 0;
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    protected TextView titleView;
    protected TextView valueView;
    protected PasswordMasterActivity activity;
    protected View contentView;
    public PwdCardInfoDetailPage detailPage;
    public ImageView iconView;
    /**
     * Leftmost x the popup may take, set to 64 dp in initLayout.
     */
    protected int minX;

    PasswordMasterActivity.TouchListener touchListener = new PasswordMasterActivity.TouchListener() {
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = (int) ev.getX();
                touchY = (int) ev.getY();
                Logger.logDebug(LOGTAG, "event:x" + touchX + "mTouchY:" + touchY);
            }
            // Returns false so that recording the touch never consumes it.
            return false;
        }
    };

    public PwdCardDetailContainer(Context context) {
        super(context);
    }

    protected void showCopyPopup(View anchorView) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup contentView = (ViewGroup) inflater.inflate(
                R.layout.mx_toast, null);
        TextView copy = (TextView) contentView
                .findViewById(android.R.id.message);
        copy.setText(R.string.common_copy);

        copy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                Logger.logInfo("copyFromView", "copy");
                clipboard.setText(getCurrentCopyText());
                ToastManager.getInstance().show(R.string.common_copy_success);
                copyPopup.dismiss();
            }

        });

        // create the popup window
        if (copyPopup == null) {
            copyPopup = new PopupWindow(contentView,
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    true);
            copyPopup.setBackgroundDrawable(new BitmapDrawable());
        }
        copyPopup.showAsDropDown(anchorView);
        // Kept invisible so it can lay out and get a width and height before repositionPopup moves
        // it and shows it.
        copyPopup.getContentView().setVisibility(INVISIBLE);
    }

    /**
     * Moves the copy popup to the last touch position once it has been measured,
     * otherwise retries a little later.
     */
    public void repositionPopup() {
        if (copyPopup != null) {
            int popWidth = copyPopup.getContentView().getWidth();
            int popHeight = copyPopup.getContentView().getHeight();
            Logger.logDebug(LOGTAG, "Width:" + popWidth + " height:"
                    + popHeight);
            if (popWidth > 0 && popHeight > 0) {
                // Centers the popup on the touch point, then clamps it to minX. Example: a touch
                // at x=100 with a 300 px popup gives -50, which becomes minX, or 192 px at 3x
                // density.
                int x = touchX - popWidth / 2;
                if (x <= minX) {
                    x = minX;
                }
                // Dismisses the popup and shows it again because it moves from a drop-down under
                // the anchor to an absolute position in the activity window.
                copyPopup.dismiss();
                copyPopup.showAtLocation(activity.getWindow()
                        .getDecorView(),
                        Gravity.LEFT | Gravity.TOP, x, touchY);
                copyPopup.getContentView().setVisibility(VISIBLE);
            } else {
                // Posts message 1 to the detail page's handler, 100 ms later.
                detailPage.handler.sendEmptyMessageDelayed(1, 100);
            }
        }
    }

    // 获取弹出复制框的编辑框
    private EditText findEditText(LinearLayout layout) {
        EditText et = null;
        // Only direct children are searched; the first EditText found wins, and nested ones are
        // not seen.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof EditText) {
                et = (EditText) layout.getChildAt(i);
                break;
            }
        }
        return et;
    }

    /**
     * Returns null when there is no source, or when no EditText is found in it.
     */
    private String getCurrentCopyText(){
        EditText et = null;
        if (copySource != null) {
            if (copySource instanceof EditText) {
                et = (EditText) copySource;
            } else if (copySource instanceof LinearLayout) {
                et = findEditText((LinearLayout) copySource);
            }

            if (et != null) {
                return et.getText().toString().trim();
            }
        }
        return null;
    }

    protected void initLayout() {
        activity.setTouchListener(touchListener);
        // minX is converted from dp here, so it exists only after initLayout has run.
        minX = BitmapUtils.dpToPx(getContext(), 64);
        toolbarHeight = getContext().getResources().getDimensionPixelSize(R.dimen.toolbar_height);
    }

    public void refresh(){

    }
}
