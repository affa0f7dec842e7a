/*
 * Shows used and total storage as text plus a bar from 0 to 100. On attach it registers on the
 * event bus and either draws the stored figures or asks the cache manager to fetch them. A
 * fetch-done event is then moved to the UI thread with post and drawn by show, the one place that
 * writes the two views. The bus registration lasts from attach to detach and is tracked by the
 * registered flag.
 */
package com.mx.garralia.account.usercenter;

import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.space.CacheManager;
import com.mx.garralia.space.SpaceFetchDoneEvent;
import com.mx.garralia.space.SpaceInfo;
import com.mx.garralia.space.SpaceInfoStore;
import com.mx.brisarex.bus.MxBusProvider;
import com.squareup.otto.Subscribe;

/**
 * Profile row with the storage of the signed-in user: used and total space and a bar. The stored
 * figures are shown at once; when there are none they are fetched and shown when they arrive.
 */
public class SpaceStatisticsLayout extends LinearLayout {

    private TextView valueView;
    private ProgressBar progressBar;
    /**
     * True only between attach and detach, so detach unregisters only what attach registered.
     */
    private boolean registered;

    public SpaceStatisticsLayout(Context context) {
        this(context, null);
    }

    public SpaceStatisticsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.account_space_statistics_layout, this, true);
        valueView = (TextView) findViewById(R.id.space_value_tv);
        progressBar = (ProgressBar) findViewById(R.id.space_progress);
        // The bar counts percent, which matches the 0 to 100 value computed in show.
        progressBar.setMax(100);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MxBusProvider.getInstance().register(this);
        registered = true;
        SpaceInfo info = SpaceInfoStore.getSpaceInfo();
        if (info == null || info.state == SpaceInfo.STATE_INVALID) {
            // Nothing is drawn yet: the views keep their inflated state until a fetch-done event
            // arrives while the view is attached.
            CacheManager.getInstance().fetchSpaceInfo();
        } else {
            show(info);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (registered) {
            MxBusProvider.getInstance().unregister(this);
            registered = false;
        }
        super.onDetachedFromWindow();
    }

    /** Arrives on the worker thread that computed the figures. */
    @Subscribe
    public void onSpaceFetched(final SpaceFetchDoneEvent event) {
        // post moves the drawing to the UI thread, because the views must not be touched from the
        // worker thread.
        post(new Runnable() {
            @Override
            public void run() {
                show(event.spaceInfo);
            }
        });
    }

    private void show(SpaceInfo info) {
        if (info == null || info.state == SpaceInfo.STATE_INVALID) {
            valueView.setText("");
            progressBar.setProgress(0);
            return;
        }
        String used = Formatter.formatFileSize(getContext(), info.usedSpace);
        String total = Formatter.formatFileSize(getContext(), info.totalSpace);
        valueView.setText(used + " / " + total);
        // Multiplying before dividing keeps whole-number precision, and integer division
        // truncates: 3 of 8 units gives 300 / 8 = 37. The value is capped at 100 when used exceeds
        // total, and a zero total gives 0 rather than a division by zero.
        int percent = info.totalSpace > 0 ? (int) Math.min(100, info.usedSpace * 100 / info.totalSpace) : 0;
        progressBar.setProgress(percent);
    }
}
