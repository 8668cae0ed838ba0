/*
 * Parses a key#value string into the values the account server calls need and signs them. Most
 * getters read the bundle on each call with "0" as the default. deviceudid, userid, name and
 * idcard are copied into public fields once, so assigning those fields changes what callers see
 * without touching the bundle. The timestamp is fixed at construction, so getsign and gettimestamp
 * agree for the object's whole life.
 */
package com.kx.androidsdk;

import android.os.Bundle;

/**
 * The account server's request values, read from a key#value string. Every value that the
 * string leaves out is "0", but timestamp, which is the current time in seconds.
 */
public class FDLoginRequest {
    public String deviceudid;
    public String userid;
    public String name;
    public String idcard;
    private final Bundle bundle;
    private final String timestamp;

    public FDLoginRequest(String params) {
        bundle = CommonUtil.strings2Bundle(params);
        // Seconds since the epoch as text, e.g. "1700000000"; a timestamp given in the string
        // takes precedence over the clock.
        timestamp = CommonUtil.getValueWithDefaultValue(bundle, "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        deviceudid = get("deviceudid");
        userid = get("userid");
        name = get("name");
        idcard = get("idcard");
    }

    private String get(String key) {
        return CommonUtil.getValueWithDefaultValue(bundle, key, "0");
    }

    public String gettimestamp() { return timestamp; }
    public String getgameid() { return get("gameid"); }
    public String getserverid() { return get("serverid"); }
    public String getlogintype() { return get("logintype"); }
    public String getdevice() { return get("device"); }
    public String getdevicetype() { return get("devicetype"); }
    public String getdeviceversion() { return get("deviceversion"); }
    public String getdeviceudid() { return deviceudid; }
    public String getappversion() { return get("appversion"); }
    public String getappsflyerid() { return get("appsflyerid"); }
    public String getusername() { return get("username"); }
    public String getpassword() { return get("password"); }
    public String getbasesdkurl() { return get("basesdkurl"); }

    /** The MD5 of type, gameid, username, password and timestamp joined. */
    public String getsign(int type) {
        // The int is concatenated as text with no separators: type 1, gameid 7, username bob,
        // password pw and timestamp 1700000000 hash "17bobpw1700000000", and a missing field
        // contributes "0".
        return CommonMD5Util.getMD5(type + getgameid() + getusername() + getpassword() + timestamp);
    }
}
