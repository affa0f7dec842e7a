/*
 * Runs a full-screen overlay that lets the user press a target view, pull a snapshot bubble of it
 * upward, and drop it on the close, multi-page or menu button of a bar that rises from the bottom.
 * On ACTION_DOWN over the target, onInterceptTouchEvent snapshots it into a DragView and grows the
 * bubble. Moving past the touch slop, or holding for 200 ms, calls startDrag; intercept then
 * returns true, so later events reach onTouchEvent, which feeds moveDrag and, on release,
 * stopDrag. stopDrag animates the bubble home and fires one FloatListener callback on the last
 * frame. The DragView, DragBackground, dropTarget and dragging fields are shared by the touch
 * handlers, animators and onDraw, and FloatToolbarController receives the size, drawing and touch
 * positions.
 */
package com.mx.garralia.main;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.multiwindow.MultiWindowPage;
import com.mx.garralia.toolbar.FloatToolbarController;
import com.mx.garralia.widget.MxMultiWindowButton;
import android.animation.AnimatorListenerAdapter;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;
import com.squareup.otto.Subscribe;

public class FloatToolbar extends FrameLayout {
    private final static String LOGTAG = "FloatToolbar2";

    private View toolbarView;
    private MxMultiWindowButton multiPageButton;
    private View menuView;
    private View closeView;
    /**
     * Holds the close button's rect in screen coordinates. It is filled only while still empty, so
     * once measured the positions are cached for the life of this view.
     */
    private Rect closeRect;

    private Rect multiPageRect;
    private Rect menuRect;
    /**
     * Screen rect of targetView, refreshed on every ACTION_DOWN. recordStart uses its top centre
     * as the point the bubble returns to.
     */
    private Rect targetRect;
    GestureDetector gestureDetector;
    private int backgroundColor;
    FloatListener floatListener;
    /**
     * Non-null from the start of a drag until the return or collapse animation clears it; onDraw
     * paints the bar from its clipRect.
     */
    private DragBackground dragBackground;
    /**
     * Created on ACTION_DOWN over the target and set to null when the stop or collapse animation
     * ends; onTouchEvent ignores events while it is null.
     */
    private DragView dragView;
    private View targetView;
    /**
     * Translucent button placed at the bottom centre by setTargetView. ACTION_DOWN compares its
     * bottom edge with targetRect.top before a press counts as landing on the target.
     */
    private Button targetButton;
    /**
     * Copy of the latest ACTION_MOVE. DragView.expand replays it into onInterceptTouchEvent so
     * that holding the finger still can start a drag.
     */
    private MotionEvent lastEvent;
    /**
     * Set by startDrag and cleared by the end of the stop animation or by ACTION_UP/CANCEL before
     * a drag; it is also the return value of onInterceptTouchEvent.
     */
    private boolean dragging = false;
    private int toolbarHeight;
    private boolean downOnTarget = false;
    /**
     * downX/downY are in this view's coordinates, while downRawX/downRawY are screen coordinates
     * compared against the global rects.
     */
    public int downX;
    public int downY;
    public int downRawX;
    public int downRawY;
    /**
     * Wall-clock millisecond time of the last ACTION_DOWN, used to tell a quick pull from a long
     * press.
     */
    private long downTime;
    private float touchSlop;

    protected Paint paint;
    /**
     * Static cap on the bubble radius, assigned again by every instance in init.
     */
    private static float maxCircleRadius;
    // hash code of the currently enlarged toolbar view
    private int scaledViewTag = COMMAND_TAG_UNKNOWN;
    // command chosen where the drag was released
    private int dropTarget = COMMAND_TAG_UNKNOWN;

    /**
     * Values for dropTarget. COMMAND_TAG_UNKNOWN also means no view is enlarged in scaledViewTag.
     */
    public static final int COMMAND_TAG_HOME = 0;
    public static final int COMMAND_TAG_CLOSE = 1;
    public static final int COMMAND_TAG_PAGE = 2;
    public static final int COMMAND_TAG_OPEN_MENU = 3;
    public static final int COMMAND_TAG_UNKNOWN = 4;

    private static final float mMinDragCircleRadius = 0f;

    /**
     * Every ValueAnimator here runs from 1 to 100. mMaxAnimatorValue is also reused as a 100 ms
     * duration, and mAnimatorInterval turns a frame value into pixels, so value 12 becomes 120 px
     * before clamping.
     */
    private static final int mMinAnimatorValue = 1;
    private static final int mMaxAnimatorValue = 100;
    private static final int mStartAnimatorTime = 200;
    private static final int mAnimatorInterval = 10;

    /**
     * Callbacks run on the last frame of the stop animation, or when a bubble collapses without
     * being dragged.
     */
    public interface FloatListener {
        void onCloseTab();

        void onMultiPages();

        void onDragEnd();

        void onMenuOpen();
    }

    /**
     * Each of the three constructors ends in init, so every instance is built the same way.
     */
    public FloatToolbar(Context context) {
        super(context);
        init();
    }

    public FloatToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Registers on the event bus, so the owner must call unregisterEventBus later. It then adds
     * the hidden bottom bar, applies the default colours and hands this view to the controller.
     */
    private void init() {
        // A ViewGroup skips onDraw by default, but the bar background and bubble are painted
        // directly in onDraw.
        setWillNotDraw(false);
        MxBusProvider.getInstance().register(this);
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = (float) configuration.getScaledPagingTouchSlop();

        // Inflated without a parent, so the bottom gravity and fixed toolbar height come from the
        // params given to addView below.
        toolbarView = View.inflate(getContext(), R.layout.float_tb_main, null);
        toolbarHeight = getResources().getDimensionPixelSize(R.dimen.float_toolbar_height);

        maxCircleRadius = getResources().getDimension(R.dimen.float_circle_max_radius);
        Logger.logInfo(LOGTAG, "MaxHeight=" + toolbarHeight);

        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, toolbarHeight);
        params.gravity = Gravity.BOTTOM;
        addView(toolbarView, params);

        // Stays hidden until the start animation reaches value 90.
        toolbarView.setVisibility(View.GONE);
        gestureDetector = new GestureDetector(getContext(), new TapGestureListener());
        closeView = toolbarView.findViewById(R.id.tb_float_close);
        multiPageButton = (MxMultiWindowButton) toolbarView.findViewById(R.id.tb_float_multi_page);
        multiPageButton.getTextView().setTextColor(Color.WHITE);
        menuView = toolbarView.findViewById(R.id.tb_float_menu);
        closeRect = new Rect();
        menuRect = new Rect();
        multiPageRect = new Rect();
        targetRect = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Uses the same path as bus events so the colours are set before the first draw.
        onSkinEvent(new SkinEvent("skin_default"));

        FloatToolbarController.getInstance().register(FloatToolbar.this);
    }

    /**
     * Any non-null event reloads the same colour resources, because the skin value is not read; a
     * null event changes nothing.
     */
    @Subscribe
    public void onSkinEvent(SkinEvent skin) {
        if (skin != null) {
            backgroundColor = getResources().getColor(R.color.float_background);
            multiPageButton.getTextView().setBackgroundResource(R.color.float_background);
        }
    }

    /**
     * No drag can start before this is called, because onInterceptTouchEvent requires targetView.
     * Each call also adds another translucent button at the bottom centre.
     */
    public void setTargetView(View target) {
        this.targetView = target;
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        targetButton = new Button(getContext());
        targetButton.setBackgroundResource(R.drawable.translucent);
        addView(targetButton, params);
    }

    public void setFloatListener(FloatListener listener) {
        this.floatListener = listener;
    }

    /**
     * Attaches the whole overlay to fill the parent, so this view sees touches over its entire
     * area.
     */
    public void setupView(ViewGroup parent) {
        LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.BOTTOM;
        parent.addView(this, params);
    }

    /**
     * Draws with the shared paint, so the caller must set the colour and style first.
     */
    protected void drawCircle(Canvas canvas, float x, float y, float radius) {
        canvas.drawCircle(x, y, radius, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The controller draws first, so the bar and bubble below are painted over its output.
        FloatToolbarController.getInstance().drawOn(canvas, paint);

        if (dragBackground != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor);

            // After a release on a button, the bar is drawn as a shrinking circle centred on that
            // button and clipped to the bar rect. Otherwise it is drawn as a plain rectangle whose
            // top edge moves.
            if (dropTarget == COMMAND_TAG_PAGE || dropTarget == COMMAND_TAG_CLOSE
                    || dropTarget == COMMAND_TAG_OPEN_MENU) {
                canvas.save();
                canvas.clipRect(dragBackground.clipRect);
                drawCircle(canvas, dragBackground.centerX, dragBackground.centerY, dragBackground.clipRadius);
                canvas.restore();
            } else {
                canvas.drawRect(dragBackground.clipRect, paint);
            }
        }

        // A radius of 0 skips both the snapshot and the circle, so a fully shrunk bubble
        // disappears.
        if (dragView != null && dragView.radius != 0) {

            // The snapshot is centred on the current touch point and drawn before the circle, so
            // the circle lies on top of it.
            canvas.drawBitmap(dragView.bitmap, dragView.getViewLeft(), dragView.getViewTop(), paint);
            paint.setColor(getResources().getColor(R.color.float_cicle_background));

            drawCircle(canvas, dragView.touchX, dragView.touchY, dragView.radius);

        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Forwarded on every layout, so the controller always has the current overlay size.
        FloatToolbarController.getInstance().setSize(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // Every intercepted event also reaches the tap detector, so single taps are seen even when
        // no drag starts; its result is ignored.
        gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new press during an unfinished drag first ends that drag at the new event's
            // position.
            if (dragging) {
                stopDrag(event);
            }
            dragging = false;
            downX = (int) event.getX();
            downY = (int) event.getY();

            downRawX = (int) event.getRawX();
            downRawY = (int) event.getRawY();
            downTime = System.currentTimeMillis();
            lastEvent = null;

            if (toolbarView != null) {
                toolbarView.setVisibility(View.GONE);
            }

            // Raw screen coordinates are tested against the target's global rect.
            if (targetView != null) {
                targetView.getGlobalVisibleRect(targetRect);
                dragView = null;
                dragBackground = null;
                if (targetRect.contains(downRawX, downRawY) && targetButton.getBottom() > targetRect.top) {
                    downOnTarget = true;
                    // The cache is rebuilt so the snapshot shows the target's current look.
                    // createBitmap copies it, so the cache can change later without affecting the
                    // bubble.
                    targetView.destroyDrawingCache();
                    targetView.setDrawingCacheEnabled(true);
                    Bitmap bitmap = Bitmap.createBitmap(targetView.getDrawingCache());
                    // The bubble starts at the target's top centre; a target rect of
                    // (100,1800)-(300,1900) gives x=200, y=1800.
                    dragView = new DragView(bitmap, targetRect.left + targetRect.width() / 2, targetRect.top);
                    // Grows the radius, and once more than 200 ms have passed it may start the
                    // drag by replaying lastEvent.
                    dragView.expand();

                } else {
                    downOnTarget = false;
                }
                Logger.logInfo(LOGTAG, "target.top=" + targetButton.getTop() + ",bottom=" + targetButton.getBottom()
                        + "down:rect=" + targetRect + ",dragging=" + dragging + ",mDownX=" + downX + ",mDownY=" + downY
                        + "mWindowY=" + downRawY + ",flag=" + downOnTarget + ",flag2="
                        + targetRect.contains(downRawX, downRawY));
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Distances are measured from the ACTION_DOWN point on each axis separately.
            float deltaY = distance(downY, event.getY());
            float deltaX = distance(downX, event.getX());
            float deltaTime = System.currentTimeMillis() - downTime;

            // The system reuses a dispatched event, so a copy is kept for expand to replay. When
            // expand replays the stored copy, it is the same object and no new copy is taken.
            if (lastEvent != event) {
                lastEvent = MotionEvent.obtain(event);
            }
            Logger.logInfo(LOGTAG,
                    "deltaY=" + deltaY + ",deltaX=" + deltaX + ",deltaTime=" + deltaTime + ",touchSlop=" + touchSlop
                            + ",dragging=" + dragging + ",mTarget=" + (targetView == null ? false : true) + ",downflag="
                            + downOnTarget);
            // A drag starts once per gesture, and only if the press landed on the target, after
            // the finger moves past the slop on either axis or 200 ms pass. With a slop of 16,
            // moving 20 px within 100 ms starts it and reports move_enter.
            if ((deltaX > touchSlop || deltaY > touchSlop || deltaTime > mStartAnimatorTime) && !dragging
                    && targetView != null && downOnTarget) {
                dragBackground = new DragBackground();

                startDrag();

                // The elapsed time decides which event is reported: a drag started within 200 ms
                // counts as a move, a later one as a long press.
                if (deltaTime < mStartAnimatorTime) {
                    StatsReporter.report("home_toolbar_move_enter");
                } else {
                    StatsReporter.report("home_toolbar_long_click");
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // The finger lifted or the gesture was cancelled before a drag started, so the bubble
            // shrinks away and onDragEnd is reported.
            if (dragView != null) {
                dragView.collapse();
            }
            lastEvent = null;
            dragging = false;
        }
        // Once dragging is true, the rest of the gesture is taken from child views and delivered
        // to onTouchEvent.
        return dragging;
    }

    /**
     * Returns the absolute difference along one axis.
     */
    private float distance(float x1, float x2) {
        return Math.abs(x2 - x1);
    }

    /**
     * Acts only while a bubble exists; the result always comes from FrameLayout's own handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        if (dragView != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Only records the press position; no drag starts here.
                    downX = (int) event.getX();
                    downRawX = (int) event.getRawX();
                    downY = (int) event.getY();
                    downRawY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    Logger.logInfo(LOGTAG, "dragging:" + dragging);
                    // Picks the drop target and starts the return animation before the controller
                    // is told the touch ended.
                    stopDrag(event);
                    FloatToolbarController.getInstance().endTouch();
                    break;
                case MotionEvent.ACTION_MOVE:
                    FloatToolbarController.getInstance().moveTouch(event.getX(), event.getY());
                    // In game mode each move sets the bar to the game height, capped at maxHeight,
                    // and hides all three buttons.
                    if (FloatToolbarController.getInstance().isGameMode()) {
                        int dragHeight = getResources().getDimensionPixelSize(R.dimen.float_game_bottom_toolbar_height);
                        dragBackground.setHeight(dragHeight);
                        closeView.setVisibility(View.GONE);
                        multiPageButton.setVisibility(View.GONE);
                        menuView.setVisibility(View.GONE);
                    }
                    // No break follows, so control falls into default, which only breaks.
                    moveDrag(event);
                default:
                    break;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Updates the bubble, then enlarges the button it overlaps. Close is checked first, then
     * multi-page, then menu, so the first match wins if they overlap; no match shrinks any
     * enlarged button.
     */
    private void moveDrag(MotionEvent event) {
        if (dragView != null) {
            dragView.updateDrag(event);
            updateTargetRects();

            if (dragView.isInside(closeRect)) {
                enlargeView(closeView, false);
            } else if (dragView.isInside(multiPageRect)) {
                enlargeView(multiPageButton, false);
            } else if (dragView.isInside(menuRect)) {
                enlargeView(menuView, false);
            } else {
                shrinkScaledView();
            }
            postInvalidate();
        }

        // Measures the finger's distance above the bottom edge. With a height of 2000, a
        // toolbarHeight of 150 and y=1800, delta is 200, so the controller is shown unless game
        // mode is on.
        float delta = getMeasuredHeight() - event.getY();
        Logger.logInfo(LOGTAG,
                "delta=" + delta + "y=" + event.getY() + ",maxHeight=" + getMeasuredHeight() + ",height=" + toolbarHeight);
        if (((int) delta) > toolbarHeight && !FloatToolbarController.getInstance().isGameMode()) {
            FloatToolbarController.getInstance().show(this);
        }
    }

    /**
     * Measures all four rects only while closeRect is still empty, so later layout changes are not
     * picked up.
     */
    private void updateTargetRects() {
        if (closeRect.isEmpty()) {
            multiPageButton.getGlobalVisibleRect(multiPageRect);
            closeView.getGlobalVisibleRect(closeRect);
            menuView.getGlobalVisibleRect(menuRect);
            targetView.getGlobalVisibleRect(targetRect);
        }
    }

    /**
     * Animates the bar height as value×10 px, capped at toolbarHeight, over 100 ms. With a 150 px
     * bar it is full at value 15, while the buttons appear only from value 90.
     */
    public void startDrag() {
        Logger.logInfo(LOGTAG, "startDrag");
        dragging = true;
        ValueAnimator startAnimator = ValueAnimator.ofInt(mMinAnimatorValue, mMaxAnimatorValue);
        startAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int i = (Integer) animation.getAnimatedValue();
                Logger.logInfo(LOGTAG, "startDrag.startAnimator.i=" + i);

                if (dragBackground != null) {
                    dragBackground.setHeight(i * mAnimatorInterval);

                    // The GONE check makes this setup run once per drag.
                    if (i >= 90 && toolbarView.getVisibility() == View.GONE) {
                        // The page count is read again at every drag start, so the button shows
                        // the current window count.
                        multiPageButton.setCount(MultiWindowPage.getInstance().getWindowCount());
                        multiPageButton.getWindowBackground().setImageResource(R.drawable.mx_tb_float_multi_page);

                        toolbarView.setVisibility(View.VISIBLE);
                        multiPageButton.setVisibility(View.VISIBLE);
                        closeView.setVisibility(View.VISIBLE);
                        menuView.setVisibility(View.VISIBLE);
                    }
                    invalidate();
                }
            }
        });
        startAnimator.setDuration(mMaxAnimatorValue);
        startAnimator.start();
    }

    /**
     * Scales a view to 1.2× over 200 ms. With restore false it first shrinks the previously
     * enlarged view and records this one, and does nothing if this view is already recorded. With
     * restore true it pulses the view back to normal without changing the record; the shown
     * callers always pass false.
     */
    private void enlargeView(final View view, final boolean restore) {
        Logger.logInfo(LOGTAG, "scaleMaxView.view=" + view + ",restore=" + restore + ",scaleTag=" + scaledViewTag
                + ",hashCode=" + view.hashCode());
        // The hash code serves as the view's identity in scaledViewTag.
        if (scaledViewTag != view.hashCode() || restore) {
            if (!restore) {
                shrinkScaledView();
                scaledViewTag = view.hashCode();
            }
            Logger.logInfo(LOGTAG, "scaleMaxView.anim.start" + view);
            view.animate().scaleX(1.2f).scaleY(1.2f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            Logger.logInfo(LOGTAG, "scaleMaxView.anim.end");
                            if (restore) {
                                shrinkView(view);
                            }
                        }
                    }).setDuration(200).start();
        }
    }

    /**
     * Returns to normal size over 50 ms after a 50 ms delay. Clearing the listener stops a
     * listener left by enlargeView on the same view's animator from firing again.
     */
    private void shrinkView(View view) {
        Logger.logInfo(LOGTAG, "scaleMinView.start" + view + ",scaleTag=" + scaledViewTag + ",hashCode="
                + view.hashCode());
        view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(50).setStartDelay(50).setListener(null).start();
        Logger.logInfo(LOGTAG, "scaleMinView.end" + view);
    }

    /**
     * Shrinks whichever button is recorded and always resets the record, so calling it with
     * nothing enlarged only resets the tag.
     */
    private void shrinkScaledView() {
        if (scaledViewTag == closeView.hashCode()) {
            shrinkView(closeView);
        } else if (scaledViewTag == multiPageButton.hashCode()) {
            shrinkView(multiPageButton);
        } else if (scaledViewTag == menuView.hashCode()) {
            shrinkView(menuView);
        }
        scaledViewTag = COMMAND_TAG_UNKNOWN;
    }

    /**
     * Pairs with the registration in init, which nothing in this class undoes on its own.
     */
    public void unregisterEventBus() {
        MxBusProvider.getInstance().unregister(this);
    }

    /**
     * Chooses the drop target from the release position; in game mode it is always
     * COMMAND_TAG_UNKNOWN. A 100 ms animation then moves the bubble back, shrinks it and reshapes
     * the bar, firing the matching callback on the frame with value 100.
     */
    private void stopDrag(MotionEvent event) {
        if (dragView != null) {
            dragView.updateDrag(event);
            // Covers a release with no prior move, when updateTargetRects has not run yet;
            // targetRect is not refreshed here.
            if (closeRect.isEmpty()) {
                multiPageButton.getGlobalVisibleRect(multiPageRect);
                closeView.getGlobalVisibleRect(closeRect);
                menuView.getGlobalVisibleRect(menuRect);
            }

            if (dragView.isInside(closeRect) && !FloatToolbarController.getInstance().isGameMode()) {
                dropTarget = COMMAND_TAG_CLOSE;
            } else if (dragView.isInside(multiPageRect) && !FloatToolbarController.getInstance().isGameMode()) {
                dropTarget = COMMAND_TAG_PAGE;
            } else if (dragView.isInside(menuRect) && !FloatToolbarController.getInstance().isGameMode()) {
                dropTarget = COMMAND_TAG_OPEN_MENU;
            } else {
                dropTarget = COMMAND_TAG_UNKNOWN;
            }
            // Any enlarged button shrinks before the return animation starts.
            shrinkScaledView();
            postInvalidate();
            // Fixes the release point as the start of the return and the target's top centre as
            // its end.
            dragView.recordStart();
            ValueAnimator stopAnimator = ValueAnimator.ofInt(mMinAnimatorValue, mMaxAnimatorValue);
            stopAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    Logger.logInfo(LOGTAG, "stopDrog.end");
                    dragView = null;
                    dragBackground = null;
                    dropTarget = COMMAND_TAG_UNKNOWN;
                    dragging = false;
                    toolbarView.setVisibility(View.GONE);
                    postInvalidate();
                }
            });
            stopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int i = (Integer) animation.getAnimatedValue();
                    Logger.logInfo(LOGTAG, "stopDrog.pos=" + i);

                    // If a collapse or another stop has already cleared the bubble, this animation
                    // cancels itself and its end listener still resets state.
                    if (dragView == null || dragBackground == null) {
                        stopAnimator.cancel();
                    } else {
                        dragView.moveToward(i);
                        // From value 11 on, the buttons are hidden while the bubble travels back.
                        if (i > mAnimatorInterval && toolbarView.getVisibility() == View.VISIBLE) {
                            toolbarView.setVisibility(View.GONE);
                        }
                        // Without a listener, neither the callback nor the bar update runs, and
                        // the bar keeps its last shape.
                        if (floatListener != null) {
                            if (dropTarget == COMMAND_TAG_CLOSE) {
                                // Value 100 is the final frame, so each callback fires once per
                                // drop.
                                if (i == mMaxAnimatorValue) {
                                    floatListener.onCloseTab();
                                    StatsReporter.report("home_toolbar_close_tab");
                                }
                                // The circle radius is 10×(100−i−10); i=1 gives 890, i=50 gives
                                // 400, and from i=90 it is 0.
                                dragBackground.updateCenter(closeRect, i);
                            } else if (dropTarget == COMMAND_TAG_OPEN_MENU) {
                                if (i == mMaxAnimatorValue) floatListener.onMenuOpen();
                                dragBackground.updateCenter(menuRect, i);
                            } else if (dropTarget == COMMAND_TAG_PAGE) {
                                if (i == mMaxAnimatorValue) {
                                    floatListener.onMultiPages();
                                    StatsReporter.report("home_toolbar_multi_pages");
                                }
                                dragBackground.updateCenter(multiPageRect, i);
                            } else if (dropTarget == COMMAND_TAG_HOME) {
                                if (i == mMaxAnimatorValue) floatListener.onDragEnd();
                                dragBackground.updateBottomOffset(i * mAnimatorInterval);
                            } else {
                                // The bar's top moves down by i×10 px, capped at maxHeight, so a
                                // 150 px bar is gone by i=15.
                                dragBackground.updateBottomOffset(i * mAnimatorInterval);
                            }
                        }

                        invalidate();
                    }
                }
            });
            stopAnimator.setDuration(mMaxAnimatorValue);
            stopAnimator.start();
        }
    }

    /**
     * Double taps are consumed and only logged; a confirmed single tap triggers the home guide
     * check.
     */
    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Logger.logInfo("onDoubleTap :", e.getAction() + "");
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Logger.logInfo("onSingleTap :", e.getAction() + "");
            HomeGuideHelper.getInstance().checkHomeGuide();
            return true;
        }

    }

    /**
     * Full-width rect anchored to this view's bottom whose top edge is moved to grow or shrink the
     * bar. It starts at zero height, and maxHeight keeps the toolbarHeight at creation.
     */
    class DragBackground {
        Rect clipRect;
        int maxHeight = toolbarHeight;
        int centerX;
        int centerY;
        int clipRadius;

        public DragBackground() {
            // Uses the measured size at construction, so the rect is all zeros if this view has
            // not been measured.
            clipRect = new Rect(0, getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight());
        }

        /**
         * Sets top to height minus the clamped value; with a height of 2000, a max of 150 and an
         * input of 500, top is 1850.
         */
        public void setHeight(int height) {
            Logger.logInfo(LOGTAG, "height=" + height + ",background=" + clipRect);
            if (height > maxHeight) {
                height = maxHeight;
            }
            clipRect.top = (getMeasuredHeight() - height);
        }

        /**
         * An offset of 0 shows the full bar and an offset of maxHeight leaves zero height;
         * 2000−150+100 gives a top of 1950.
         */
        public void updateBottomOffset(int offset) {
            if (offset > maxHeight) {
                offset = maxHeight;
            }
            clipRect.top = getMeasuredHeight() - maxHeight + offset;
        }

        /**
         * Restores the full bar height and centres the clip circle on the given rect, with the
         * radius falling as the offset rises and floored at 0.
         */
        public void updateCenter(Rect rect, int offset) {
            clipRect.top = getMeasuredHeight() - maxHeight;
            centerX = rect.left + rect.width() / 2;
            centerY = rect.top + rect.height() / 2;

            clipRadius = mAnimatorInterval * (mMaxAnimatorValue - offset - mAnimatorInterval);
            if (clipRadius < 0) {
                clipRadius = 0;
            }
        }
    }

    /**
     * Holds the dragged bubble: the current centre, the previous y for direction, the snapshot,
     * the radius, the return point, the release point and offsetY, which converts local y into
     * screen y.
     */
    class DragView {
        float touchX;
        float touchY;
        float lastY;
        Bitmap bitmap;
        float radius;

        float targetX;
        float targetY;
        float offsetY;

        float downX;
        float downY;

        public DragView(Bitmap bitmap, float x, float y) {
            this.bitmap = bitmap;
            this.touchX = x;
            this.touchY = y;
            lastY = y;
            this.targetX = x;
            this.targetY = y;

            radius = this.bitmap.getWidth();
        }

        /**
         * Moving up or staying level can only grow the radius; moving down sets it straight from
         * computeDragRadius, so it can shrink.
         */
        public void updateDrag(MotionEvent ev) {
            float deltaX = ev.getX();
            float deltaY = ev.getY() - lastY;
            Logger.logInfo(LOGTAG, "direction1=" + deltaY + ",y=" + touchY + ",lastY=" + lastY + "ev=" + ev);
            touchX = ev.getX();
            touchY = ev.getY();
            // The gap between local and raw y is this view's vertical offset on screen; local 500
            // and raw 580 give 80.
            offsetY = Math.abs(ev.getY() - ev.getRawY());
            if (deltaY <= 0) {
                float dragRadius = computeDragRadius();
                if (dragRadius > radius) {
                    radius = dragRadius;
                }
            } else {
                radius = computeDragRadius();
            }

            Logger.logInfo(LOGTAG, "direction2=" + deltaY + ",y=" + touchY + ",lastY=" + lastY + ",dragRadius="
                    + radius + "ev=" + ev);
            lastY = touchY;
        }

        /**
         * Returns twice the distance above targetY, clamped to the range 0 to maxCircleRadius;
         * targetY 1800 and touchY 1750 give 100, and any point below the target gives 0.
         */
        private float computeDragRadius() {
            float radius = (targetY - touchY) * 2;
            if (radius < mMinDragCircleRadius) {
                radius = mMinDragCircleRadius;
            } else if (radius > maxCircleRadius) {
                radius = maxCircleRadius;
            }
            return radius;
        }

        /**
         * Removes pos percent of the maximum radius per call, so repeated frames with rising
         * values shrink it cumulatively; a max of 200 and pos 10 remove 20.
         */
        public void shrinkRadius(int pos) {
            float delta = maxCircleRadius * (pos / 100.0f);
            radius = radius - delta;

            if (radius < 0) {
                radius = 0;
            }
        }

        /**
         * Treats the rect as a circle of half its diagonal, widened by the bubble radius. A
         * 100×100 button has about 70 plus a radius of 50, giving 120, and the touch y is shifted
         * by offsetY to screen coordinates.
         */
        private boolean isInside(Rect rect) {
            // 圆心
            Point centerPoint = new Point();
            centerPoint.x = rect.left + rect.width() / 2;
            centerPoint.y = rect.top + rect.height() / 2;

            // 半径
            int centerRadius =
                    (int) (Math.sqrt(Math.pow(rect.width(), 2) + Math.pow(rect.height(), 2)) / 2 + radius);

            // 点击点坐标到圆心坐标点距离
            int distance =
                    (int) (Math.sqrt(Math.pow(centerPoint.x - touchX, 2) + Math.pow(centerPoint.y - touchY - offsetY, 2)));

            if (distance <= centerRadius) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Must run before moveToward, which measures the path from this release point to the
         * target's top centre.
         */
        public void recordStart() {
            downX = touchX;
            downY = touchY;

            targetX = targetRect.left + targetRect.width() / 2;
            targetY = targetRect.top;
        }

        /**
         * Each frame adds pos percent of the whole path to the current position, so the steps add
         * up. Clamping on each axis stops the bubble at the target instead of passing it, and the
         * radius shrinks at the same time.
         */
        public void moveToward(int pos) {
            float deltaX = targetX - downX;
            float deltaY = targetY - downY;

            float interalValue = deltaX * (pos / 100f);

            Logger.logInfo(LOGTAG, "radius=" + radius + ",disX=" + deltaX + ",disY=" + deltaY + ",interval=" + pos
                    + ",interalValue=" + interalValue + ",mX=" + touchX + ",mY=" + touchY + ",startX=" + targetX
                    + ",startY=" + targetY + ",endX=" + downX + ",endY=" + downY);
            touchX = touchX + deltaX * (pos / 100f);
            touchY = touchY + deltaY * (pos / 100f);

            if (touchX > targetX && deltaX > 0) {
                touchX = targetX;
            } else if (touchX < targetX && deltaX < 0) {
                touchX = targetX;
            }

            if (touchY > targetY && deltaY > 0) {
                touchY = targetY;
            } else if (touchY < targetY && deltaY < 0) {
                touchY = targetY;
            }

            shrinkRadius(pos);
        }

        /**
         * Over 300 ms with acceleration, each frame adds value percent of the max radius, capped.
         * Until a drag starts, once more than 200 ms have passed since ACTION_DOWN, it replays the
         * stored move into onInterceptTouchEvent, so a long press needs at least one ACTION_MOVE.
         */
        public void expand() {
            ValueAnimator anim = ValueAnimator.ofInt(mMinAnimatorValue, mMaxAnimatorValue);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    radius += value * (maxCircleRadius / 100f);
                    if (radius > maxCircleRadius) {
                        radius = maxCircleRadius;
                    }
                    Logger.logInfo(LOGTAG,
                            "startAnim" + ".i=" + value + ",mDrag=" + dragging + ",backgroundView="
                                    + (dragBackground == null));

                    if (dragBackground == null && lastEvent != null) {
                        long current = System.currentTimeMillis();
                        long delta = current - downTime;
                        Logger.logInfo(LOGTAG,
                                "i=" + value + ",current=" + current + ",downTime=" + downTime + ",delta=" + delta);
                        if (delta > mStartAnimatorTime) {
                            onInterceptTouchEvent(lastEvent);
                        }
                    }
                    invalidate();
                }
            });
            anim.setDuration(300);
            anim.start();
        }

        /**
         * Over 150 ms with deceleration, each frame removes value percent of the starting radius,
         * clamped to the range 0 to max. At the end it reports onDragEnd and clears the shared
         * state, unless a newer bubble has replaced this one.
         */
        public void collapse() {
            final float startRadius = radius;
            ValueAnimator anim = ValueAnimator.ofInt(mMinAnimatorValue, mMaxAnimatorValue);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    Logger.logInfo(LOGTAG, "stopAnim" + ".end");
                    if (dragView != null && dragView != DragView.this) {
                        return;
                    }
                    if (floatListener != null) {
                        floatListener.onDragEnd();
                    }
                    dragBackground = null;
                    dragView = null;
                }
            });
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    Logger.logInfo(LOGTAG, "stopAnim" + ".i=" + value);
                    // Cancelling still runs the end listener, where a null dragView passes the
                    // check, so onDragEnd is reported.
                    if (dragView == null) {
                        animation.cancel();
                    } else {
                        radius -= value * (startRadius / 100f);
                        if (radius > maxCircleRadius) {
                            radius = maxCircleRadius;
                        } else if (radius < 0) {
                            radius = 0;
                        }
                        postInvalidate();
                    }
                }
            });
            anim.setDuration(150);
            anim.start();
        }

        /**
         * Centres the snapshot on the touch point using targetView's width, which matches the
         * captured bitmap.
         */
        public float getViewLeft() {
            return touchX - targetView.getWidth() / 2;
        }

        public float getViewTop() {
            return touchY - targetView.getHeight() / 2;
        }

        /**
         * Used only in log output.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("DragView: x=");
            sb.append(touchX);
            sb.append(",y=");
            sb.append(touchY);
            sb.append(",radius=");
            sb.append(radius);
            sb.append(",drag=");
            sb.append(bitmap != null);
            return sb.toString();
        }
    }
}
