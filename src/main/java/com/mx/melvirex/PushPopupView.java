/*
 * Shows a pushed message as an in-app banner inside a FrameLayout parent. showPopupWithTabletFlag
 * checks the parent, finds or inflates the bottom or top container according to the message's
 * popupType, and hands it to showBottomPopup or showTopPopup. Those fill the texts, wire the hide
 * and open actions, and schedule a hide after five seconds. Opening posts a bus event built
 * reflectively with the message url.
 */
package com.mx.melvirex;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.reflect.ReflectUtils;

/**
 * A class responsible for showing pushed message.
 */
public class PushPopupView {

    public static void showPopup(final View parent, PushMessage message) throws PushException {
        // Flag 0 makes the banner span the parent's full width.
        showPopupWithTabletFlag(parent, message, 0);
    }

    /**
     * 显示消息
     *
     * @param flag 大于0时作为弹出框的宽度，否则占满父视图宽度
     * @throws PushException
     */
    public static void showPopupWithTabletFlag(final View parent, PushMessage message, int flag)
            throws PushException {
        // Null and non-FrameLayout parents throw because the container is added with FrameLayout
        // params; a message without content is silently ignored.
        if (parent == null) {
            throw new PushException("Parent is null");
        }
        if (!(parent instanceof FrameLayout)) {
            throw new PushException("Parent must be a FrameLayout.");
        }
        final PushMessage2 pushMessage = message.content;
        if (message.content == null) {
            return;
        }
        // 2: 底部弹出, 1: 顶部弹出
        if (message.popupType == 2) {
            // A container already found under the parent is reused with its existing size; only
            // when none is found is one inflated, sized and added.
            View popupView = parent.findViewById(R.id.main_bottom_popview_container);
            if (popupView == null) {
                Context context = parent.getContext();
                popupView = View.inflate(context, R.layout.main_bottom_popup_message_layout, null);
                // Example: flag 600 gives a 600-pixel-wide banner with the tablet background, flag
                // 0 or below a full-width one; height is the tb_bg_height dimension, and the equal
                // bottom margin raises the banner by that height above the parent's bottom edge.
                int h = (int) parent.getContext().getResources().getDimension(R.dimen.tb_bg_height);
                int w = flag;
                if (flag > 0) {
                    popupView.setBackgroundResource(R.drawable.push_top_message_view_tablet_bg);
                } else {
                    w = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                LayoutParams params = new LayoutParams(w, h);
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                params.bottomMargin = h;
                FrameLayout.class.cast(parent).addView(popupView, params);
            }
            showBottomPopup(popupView, pushMessage);
        } else if (message.popupType == 1) {
            View popupView = parent.findViewById(R.id.main_top_popview_container);
            if (popupView == null) {
                Context context = parent.getContext();
                popupView = View.inflate(context, R.layout.main_top_popup_message_layout, null);
                int w = flag;
                if (flag > 0) {
                    popupView.setBackgroundResource(R.drawable.push_top_message_view_tablet_bg);
                } else {
                    w = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                // The top banner's height follows its content; only its width depends on flag.
                LayoutParams params = new LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                FrameLayout.class.cast(parent).addView(popupView, params);
            }
            showTopPopup(popupView, pushMessage);
        }
    }

    /**
     * The event object is created through ReflectUtils from the class name with the url as its
     * argument, then posted on the bus.
     */
    public static void postOpenUrlEvent(PushMessage2 pushMessage) {
        // use reflect:
        Object eventObject = ReflectUtils.forClassName("com.mx.garralia.event.OpenUrlEvent")
            .withArgs(new Object[]{pushMessage.url})
            .create();
        MxBusProvider.getInstance().post(eventObject);
    }

    /**
     * Fills title and summary; tapping the banner opens the url and hides it, while the close icon
     * only hides it. Listeners are replaced on each call, so they refer to the latest message.
     */
    public static void showTopPopup(final View popupView, final PushMessage2 pushMessage) {
        popupView.setVisibility(View.VISIBLE);
        TextView titleTv = (TextView) popupView.findViewById(R.id.top_popup_message_title_tv);
        titleTv.setText(pushMessage.title);
        TextView messageTv = (TextView) popupView.findViewById(R.id.top_popup_message_summary_tv);
        messageTv.setText(pushMessage.summary);
        // 回调
        ImageView closeIv = (ImageView) popupView.findViewById(R.id.top_popup_message_close);
        closeIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupView.setVisibility(View.GONE);
            }
        });
        popupView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                postOpenUrlEvent(pushMessage);
                popupView.setVisibility(View.GONE);
            }
        });
        // 5秒后隐藏
        Runnable oldHide = (Runnable) popupView.getTag(R.id.top_popup_message_close);
        // The pending hide is kept as a view tag so a re-show can cancel it. Example: shown at 0 s
        // and again at 3 s; without removing the first runnable the banner would vanish at 5 s, 2
        // s after the second message, instead of at 8 s.
        if (oldHide != null) {
            popupView.removeCallbacks(oldHide);
        }
        Runnable hide = new Runnable() {
            @Override
            public void run() {
                popupView.setVisibility(View.GONE);
            }
        };
        popupView.setTag(R.id.top_popup_message_close, hide);
        popupView.postDelayed(hide, 5000);
    }

    /**
     * Only the title is shown; the view button opens the url and hides, ignore just hides. Keyed
     * by the ignore button's id, so its timer tag stays apart from the top banner's.
     */
    public static void showBottomPopup(final View popupView, final PushMessage2 pushMessage) {
        popupView.setVisibility(View.VISIBLE);
        TextView messageTv = (TextView) popupView.findViewById(R.id.popup_message_tv);
        messageTv.setText(pushMessage.title);
        // 立即查看
        Button viewBtn = (Button) popupView.findViewById(R.id.popup_message_view_btn);
        viewBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                postOpenUrlEvent(pushMessage);
                popupView.setVisibility(View.GONE);
            }
        });
        // 忽略
        Button ignoreBtn = (Button) popupView.findViewById(R.id.popup_message_ignore_btn);
        ignoreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupView.setVisibility(View.GONE);
            }
        });
        // 5秒后隐藏
        Runnable oldHide = (Runnable) popupView.getTag(R.id.popup_message_ignore_btn);
        if (oldHide != null) {
            popupView.removeCallbacks(oldHide);
        }
        Runnable hide = new Runnable() {
            @Override
            public void run() {
                popupView.setVisibility(View.GONE);
            }
        };
        popupView.setTag(R.id.popup_message_ignore_btn, hide);
        popupView.postDelayed(hide, 5000);
    }

}
