/*
 * Closes any open swiped row of its adapter each time a finger lifts, then lets the normal
 * RecyclerView touch handling run.
 */
package com.mx.garralia.pwdmaster.cardbase;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mx.brisarex.utils.Logger;

public class CardInfoRecyclerView extends RecyclerView{

    private static final String LOGTAG = "CardInfoRecyclerView";
    private CardInfoRecyclerAdapter cardAdapter;

    public CardInfoRecyclerView(Context context) {
        super(context);
    }

    public CardInfoRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardInfoRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.logInfo(LOGTAG, "onTouchEvent:"+event.getAction());
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // The adapter is cast and cached the first time a lift happens after one is set.
                // It must be a CardInfoRecyclerAdapter, and a replacement adapter is not read
                // again.
                if (cardAdapter == null && getAdapter() != null) {
                    cardAdapter = (CardInfoRecyclerAdapter) getAdapter();
                }

                if (cardAdapter != null && cardAdapter.hasOpenItem()) {
                    cardAdapter.close();
                }
                break;
        }
        // The event is still passed on, so taps and scrolls keep working after the rows close.
        return super.onTouchEvent(event);
    }
}
