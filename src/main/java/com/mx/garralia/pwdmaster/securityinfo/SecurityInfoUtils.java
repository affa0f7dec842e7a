package com.mx.garralia.pwdmaster.securityinfo;

import android.content.Context;

import com.mx.brisarex.utils.PreferenceUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether unlock records include the device's network address, and that address.
 */
public class SecurityInfoUtils {
    static final String PREF_RECORD_EXTRA = "pwd_security_record_extra";

    /** On unless the user switched it off on the security page. */
    public static boolean isEnabled(Context context) {
        return PreferenceUtils.getPreferences(context).getBoolean(PREF_RECORD_EXTRA, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        PreferenceUtils.putBoolean(context, PREF_RECORD_EXTRA, enabled);
    }

    /**
     * The first non-loopback IPv4 address of the device's interfaces, "" when there is none.
     */
    public static String getExtraValue() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            return "";
        }
        return "";
    }
}
