/*
 * ViewPager that can ignore touch paging and slow down its page animations. While lockScroll is
 * set, both touch hooks return false, so swipes neither get intercepted nor page.
 * startSmoothScroll and stopSmoothScroll use reflection to swap ViewPager's private scroller. One
 * installs a ScaledScroller that stretches every scroll four times, the other a plain Scroller.
 * smoothScrollEnabled stops repeated calls from swapping again.
 */
package com.mx.garralia.widget.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.mx.garralia.settings.BrowserSettings;
import com.mx.brisarex.reflect.ReflectUtils;
import com.mx.brisarex.utils.Logger;

public class MxViewPager extends ViewPager {

  private static final String TAG = "MxViewPager";
  public boolean lockScroll;
  private boolean smoothScrollEnabled;

  public MxViewPager(Context context) {
    super(context);
  }

  public MxViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Returning false while locked lets child views keep the gesture instead of the pager taking it
   * to page.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return lockScroll ? false : super.onInterceptTouchEvent(ev);
  }

  public void startSmoothScroll() {
    if (!smoothScrollEnabled) {
      try {
        ReflectUtils r = ReflectUtils.forObject(this);
        // The interpolator ViewPager already uses is reused, so only the duration changes; e.g. a
        // 250 ms scroll becomes 1000 ms.
        Interpolator sInterpolator = (Interpolator) r.getField("sInterpolator");
        ScaledScroller mScroller = new ScaledScroller(getContext(), sInterpolator);
        mScroller.setScaleFactor(4.0);
        r.setField("mScroller", mScroller);
        // If reflection throws before this line, the flag keeps its old value and a later call
        // tries the swap again.
        smoothScrollEnabled = true;
        Logger.logInfo(TAG, "startSmoothScroll");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void stopSmoothScroll() {
    if (smoothScrollEnabled) {
      try {
        ReflectUtils r = ReflectUtils.forObject(this);
        Interpolator sInterpolator = (Interpolator) r.getField("sInterpolator");
        Scroller mScroller = new Scroller(getContext(), sInterpolator);
        r.setField("mScroller", mScroller);
        smoothScrollEnabled = false;
        Logger.logInfo(TAG, "stopSmoothScroll");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    return lockScroll ? false : super.onTouchEvent(ev);
  }

  public void setLockScroll(boolean lockScroll) {
    // While the hideNews setting is on, the pager stays locked whatever is passed; assigning the
    // public field directly skips this check.
    this.lockScroll = BrowserSettings.getInstance().hideNews || lockScroll;
  }

  /**
   * Scroller that multiplies the duration of every scroll
   * by the scale factor passed to it.
   */
  public class ScaledScroller extends Scroller {

    private double scaleFactor = 1.00;

    public ScaledScroller(Context context, Interpolator inter) {
      super(context, inter);
    }

    public void setScaleFactor(double s) {
      scaleFactor = s;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
      // The scaled duration is truncated to int; e.g. 250 * 4.0 gives 1000, and the default factor
      // of 1.0 leaves it unchanged.
      super.startScroll(startX, startY, dx, dy, (int) (duration * scaleFactor));
    }
  }
}
