package com.elrozo.plugin.modify;

import android.app.Activity;

import com.elrozo.plugin.reflect.Reflect;

/** Reads the hidden fields of the ActivityThread's record of a running activity. */
public class ActivityRecordHacker {

    private final Object record;

    public ActivityRecordHacker(Object record) {
        this.record = record;
    }

    public Activity getActivity() {
        return Reflect.on(record).field("activity").get();
    }
}
