/*
 * Shows three NumberPicker wheels of equal weight for year, month and day, and turns their values
 * into a Date through a cleared Calendar. Any wheel change first fits the day wheel to the chosen
 * month's length, then reports the date to the callback if one is set. setDate fills the wheels by
 * calling setValue, which does not fire the change listener, so it reports nothing.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Year, month and day wheels. Every change reports the chosen day (at midnight, local time) to the
 * callback.
 */
public class MxDatePicker extends LinearLayout {
    private static final int MIN_YEAR = 1900;

    private final NumberPicker mYearPicker;
    private final NumberPicker mMonthPicker;
    private final NumberPicker mDayPicker;
    private DatePickCallback mCallback;

    public MxDatePicker(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(context.getResources().getColor(com.mx.garralia.R.color.white));
        Calendar now = Calendar.getInstance();
        // The year wheel runs from 1900 to the year in which the picker is created, so no later
        // year can be chosen.
        mYearPicker = addPicker(context, MIN_YEAR, now.get(Calendar.YEAR));
        mMonthPicker = addPicker(context, 1, 12);
        mDayPicker = addPicker(context, 1, 31);
        setDate(null);
        NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDayRange();
                if (mCallback != null) {
                    mCallback.onDateSet(getDate());
                }
            }
        };
        mYearPicker.setOnValueChangedListener(listener);
        mMonthPicker.setOnValueChangedListener(listener);
        mDayPicker.setOnValueChangedListener(listener);
    }

    private NumberPicker addPicker(Context context, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        addView(picker, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    public void setDatePickCallback(DatePickCallback callback) {
        mCallback = callback;
    }

    /**
     * Shows date; null shows today.
     */
    public void setDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        mYearPicker.setValue(calendar.get(Calendar.YEAR));
        // Calendar months count from 0 and the wheel counts from 1: January is 0 in the calendar
        // and 1 on the wheel.
        mMonthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
        // The day range is fixed before the day is set. Coming from February to a 31st, the old
        // maximum of 28 would otherwise clamp 31 down to 28.
        updateDayRange();
        mDayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
    }

    private void updateDayRange() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mYearPicker.getValue(), mMonthPicker.getValue() - 1, 1);
        // setMaxValue also lowers a current day that is above the new maximum. Turning 31 January
        // into February therefore gives 28 February, or 29 in a leap year.
        mDayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    private Date getDate() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes all fields, including the time fields, so the Date is midnight of that
        // day in the default time zone.
        calendar.clear();
        calendar.set(mYearPicker.getValue(), mMonthPicker.getValue() - 1, mDayPicker.getValue());
        return calendar.getTime();
    }

    public interface DatePickCallback {
        void onDateSet(Date date);
    }
}
