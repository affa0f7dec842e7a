package com.mx.garralia.account;

import com.mx.brisarex.utils.CryptoUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Signs the form parameters of account requests: the MD5 (hex) of the parameters sorted by name,
 * joined as "name=value" with "&", followed by the key. A "sign" entry already in the map is left
 * out, so the server can check a request by signing its other parameters the same way.
 */
public final class RequestSigner {

    private RequestSigner() {
    }

    public static String sign(Map<String, String> params, String key) {
        TreeMap<String, String> sorted = new TreeMap<String, String>(params);
        sorted.remove("sign");
        return CryptoUtils.md5Hex(join(sorted, "&") + key);
    }

    /** The entries as "name=value" in the map's order, separated by separator. */
    public static String join(Map<String, String> params, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        return sb.toString();
    }
}
