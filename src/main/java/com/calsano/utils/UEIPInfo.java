package com.calsano.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.calsano.mge.utils.LocaleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user-experience report of the game launcher (sent by {@link UEIP}), with the fields under
 * their report keys: uid (user), l (language), sv (system version), pn (package name),
 * d (device), appversion, pt, dr (display resolution), m (model), n, o, p (where the game was
 * started from) and dt. The game centre hands all of them over; for a game opened from a link the
 * device fields are read here.
 */
public class UEIPInfo {
    private final String uid;
    private final String l;
    private final String sv;
    private final String pn;
    private final String d;
    private final String appversion;
    private final String pt;
    private final String dr;
    private final String m;
    private final String n;
    private final String o;
    private final String p;
    private final String dt;

    /** A report of this device and app: the other fields are given. */
    public UEIPInfo(Context context, String uid, String pt, String n, String o, String p, String dt) {
        this(uid, LocaleUtils.getLockedSystemLanguage(), Build.VERSION.RELEASE, context.getPackageName(),
                Build.DEVICE, appVersion(context), pt, resolution(context), Build.MODEL, n, o, p, dt);
    }

    /** A report with every field given. */
    public UEIPInfo(String uid, String l, String sv, String pn, String d, String appversion, String pt,
                    String dr, String m, String n, String o, String p, String dt) {
        this.uid = uid;
        this.l = l;
        this.sv = sv;
        this.pn = pn;
        this.d = d;
        this.appversion = appversion;
        this.pt = pt;
        this.dr = dr;
        this.m = m;
        this.n = n;
        this.o = o;
        this.p = p;
        this.dt = dt;
    }

    private static String appVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static String resolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /** The report as JSON; missing fields are left out. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("uid", uid);
        json.putOpt("l", l);
        json.putOpt("sv", sv);
        json.putOpt("pn", pn);
        json.putOpt("d", d);
        json.putOpt("appversion", appversion);
        json.putOpt("pt", pt);
        json.putOpt("dr", dr);
        json.putOpt("m", m);
        json.putOpt("n", n);
        json.putOpt("o", o);
        json.putOpt("p", p);
        json.putOpt("dt", dt);
        return json;
    }
}
