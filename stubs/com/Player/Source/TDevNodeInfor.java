// Stand-in for the camera SDK's connection record (com.Player.Source.TDevNodeInfor). A connection
// string (a node's connecParams) is "key=value" pairs joined by '&', values URL-encoded (UTF-8):
//   serial=<id>&address=<host>&port=<n>&user=<name>&pwd=<password>&channel=<0-based>&stream=<0..5>&vendor=<id>
// (stream is the device's stream setting: preview stream * 2 + playback stream).
package com.Player.Source;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class TDevNodeInfor {
    public String pAddress;
    public String pDevUser;
    public String pDevPwd;
    public String pDevId;
    public int streamtype;
    public int devport;
    public int dwVendorId;
    public int iChNo;

    /**
     * Reads a connection string. iConnMode 2 means the device is reached by its serial id, 0 by
     * address and port. Returns null when the string is not a connection string.
     */
    public static TDevNodeInfor changeToTDevNodeInfor(String connecParams, int iConnMode) {
        if (connecParams == null || !connecParams.contains("=")) {
            return null;
        }
        Map<String, String> values = new HashMap<>();
        try {
            for (String pair : connecParams.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    values.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
                }
            }
            TDevNodeInfor info = new TDevNodeInfor();
            info.pDevId = value(values, "serial");
            info.pAddress = value(values, "address");
            info.pDevUser = value(values, "user");
            info.pDevPwd = value(values, "pwd");
            info.devport = Integer.parseInt(value(values, "port", "0"));
            info.iChNo = Integer.parseInt(value(values, "channel", "0"));
            info.streamtype = Integer.parseInt(value(values, "stream", "0"));
            info.dwVendorId = Integer.parseInt(value(values, "vendor", "0"));
            // A serial-id node needs the id, an address node the address.
            if (iConnMode == 2 && info.pDevId.isEmpty() || iConnMode == 0 && info.pAddress.isEmpty()) {
                return null;
            }
            return info;
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return null;
        }
    }

    /** Writes this record as a connection string, the form changeToTDevNodeInfor reads. */
    public String toConnecParams() {
        try {
            return "serial=" + URLEncoder.encode(text(pDevId), "UTF-8")
                    + "&address=" + URLEncoder.encode(text(pAddress), "UTF-8")
                    + "&port=" + devport
                    + "&user=" + URLEncoder.encode(text(pDevUser), "UTF-8")
                    + "&pwd=" + URLEncoder.encode(text(pDevPwd), "UTF-8")
                    + "&channel=" + iChNo
                    + "&stream=" + streamtype
                    + "&vendor=" + dwVendorId;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String value(Map<String, String> values, String key) {
        return value(values, key, "");
    }

    private static String value(Map<String, String> values, String key, String fallback) {
        String v = values.get(key);
        return v == null ? fallback : v;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
