/*
 * Gathers device, network and package facts, caches several device identifiers in the private
 * "deviceinfos" preferences, and sends account requests over HTTP. Most getters follow one
 * convention: a missing Activity, a failed lookup or an empty result becomes the literal string
 * "null" rather than Java null. The identifier getters read the cache through getdeviceinfo first,
 * and only compute a value and store it through saveinfostolocal when the key is absent. The three
 * request builders fill a parameter map from an FDLoginRequest and these getters, trim the base
 * URL to end at "/sdk/", and pass it to getRequestInfo, which returns the response body.
 */
package com.kx.androidsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

public class CommonUtil {
    /**
     * Log tag for the install and launch helpers, taken from the fully qualified class name.
     */
    private final static String TAG = CommonUtil.class.getName();
    /**
     * Compile-time constant set to false, so getAppType returns "android" and isJailBroken returns
     * "false"; getSDKVersion returns the same text on both branches.
     */
    private final static boolean isANE = false;
    @SuppressWarnings("deprecation")
    static TelephonyManager mTelephonyManager = null;
    public static String getAppType()
    {
        if(isANE)
        {
            return "neandroid";
        }
        else
        {
            return "android";
        }
    }

    public static String getSDKVersion()
    {
        if(isANE)
        {
            return "1.1.6";
        }
        else
        {
            return "1.1.6";
        }
    }

    /**
     * The result is a string, not a boolean, and depends only on the isANE constant; no device
     * check is made here.
     */
    public static String isJailBroken()
    {
        if(isANE)
        {
            return "true";
        }
        else
        {
            return "false";
        }
    }

    /**
     * Returns "wifi" for a connected Wi-Fi network, or maps the mobile subtype through solveType
     * to "2G", "3G" or "4G". A null activity, no active network, a network that is not yet
     * connected, or any exception all end in "null".
     */
    public static String getConnectInfo(Activity activity) {
        String strConnectInfo = null;
        if (activity == null) {
            Log.w("com.kx.androidsdk.debug", "getConnectInfo activity is null");
        } else {
            try {
                ConnectivityManager cm = (ConnectivityManager) activity
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo network = cm.getActiveNetworkInfo();
                    // A network that exists but is still connecting counts as no connection and
                    // falls through to "null".
                    if ((network != null) && (network.isConnected())) {
                        int nType = network.getType();
                        if (nType == ConnectivityManager.TYPE_WIFI) {
                            strConnectInfo = "wifi";
                        } else {
                            // Every non-Wi-Fi type goes through solveType, which answers "2G" for
                            // any subtype it does not list.
                            strConnectInfo = solveType(network.getSubtype());
                        }
                    }
                }
            } catch (Exception e) {
                CommonLogUtils.e(e);
            }
        }
        // Turns null and empty into the "null" text, so callers never get Java null.
        if (strConnectInfo == null || (strConnectInfo.length() <= 0))
            strConnectInfo = "null";
        return strConnectInfo;
    }

    @SuppressWarnings("deprecation")
    public static String getDeviceType() {
        String strDeviceType = Build.MODEL;
        // Build.MODEL can be null or empty on some builds; that case becomes "null", the same as
        // elsewhere in this class.
        if (strDeviceType == null || (strDeviceType.length() <= 0))
            strDeviceType = "null";
        return strDeviceType;
    }

    /**
     * Gives exactly the same value as getDeviceType; no extra detail is added.
     */
    @SuppressWarnings("deprecation")
    public static String getDetailDeviceType() {
        return getDeviceType();
    }

    /**
     * Returns the user-visible OS release string, for example "9", or "null" when it is unset.
     */
    public static String getDeviceVersion() {
        String strOSVersion = Build.VERSION.RELEASE;
        if (strOSVersion == null || (strOSVersion.length() <= 0))
            strOSVersion = "null";
        return strOSVersion;
    }

    /**
     * Returns the cached "getUUID" value if there is one. Otherwise it joins serial number,
     * getIMEI result and Wi-Fi MAC as "serial_imei_mac", passes that through CommonMD5Util.getMD5,
     * and caches the result. It only writes to the cache when the result is non-empty, so a "null"
     * outcome is computed again on the next call.
     */
    public static String getUUID(Activity activity) {
        String strUUID = null;
        if (activity == null) {
            Log.i("com.kx.androidsdk.debug", "getUUID activity is null");
        } else {
            try {
                String savedinfo = getdeviceinfo(activity, "getUUID");
                // getdeviceinfo returns the sentinel "none" for an absent key, so any other value
                // counts as already computed and skips all hardware queries.
                if (!savedinfo.equals("none")) {
                    return savedinfo;

                }
                try {
                    // getSerialNumber and getIMEI return "null" instead of null on failure, so the
                    // raw string always has three parts; for example serial "S1", imei "A2" and
                    // MAC "m" give "S1_A2_m".
                    String serialNumber = getSerialNumber();
                    // getIMEI runs getOpenUDID and possibly getMac, which read and may write their
                    // own cache entries, so this call has side effects on the preferences.
                    String imei = getIMEI(activity);
                    WifiManager wifiMan = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiMan != null) {
                        WifiInfo wifiInf = wifiMan.getConnectionInfo();
                        if (wifiInf != null) {
                            strUUID = wifiInf.getMacAddress();
                            String raw = serialNumber + "_" + imei
                                    + "_" + strUUID;
                            // The hash is only computed when Wi-Fi connection info is available;
                            // otherwise strUUID stays null and the method ends with "null".
                            strUUID = CommonMD5Util.getMD5(raw);
                        }
                    }
                } catch (Exception e) {
                    CommonLogUtils.e(e);
                }
            } catch (Exception e) {
                CommonLogUtils.e(e);
            }

        }
        // When activity is null, strUUID is never set, so the else branch, which uses activity, is
        // only reached with a real activity.
        if (strUUID == null || (strUUID.length() <= 0))
            strUUID = "null";
        else
        {
            saveinfostolocal(activity, "getUUID", strUUID);
        }

        return strUUID;
    }

    /**
     * Returns the cached "getDeviceID" entry, or the Wi-Fi MAC passed through CommonMD5Util.getMD5
     * and then cached. This identifier uses the MAC alone, unlike getUUID, which also mixes in
     * serial and getIMEI.
     */
    public static String getDeviceID(Activity activity) {
        String strDeviceID = null;
        if (activity == null) {
            Log.i("com.kx.androidsdk.debug", "getUUID activity is null");
        } else {
            try {
                String savedinfo = getdeviceinfo(activity, "getDeviceID");
                if (!savedinfo.equals("none")) {
                    return savedinfo;

                }
                WifiManager wifiMan = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiMan != null) {
                    WifiInfo wifiInf = wifiMan.getConnectionInfo();
                    if (wifiInf != null) {
                        strDeviceID = wifiInf.getMacAddress();
                        strDeviceID = CommonMD5Util.getMD5(strDeviceID);
                    }
                }
            } catch (Exception e) {
                CommonLogUtils.e(e);
            }
        }
        if (strDeviceID == null || (strDeviceID.length() <= 0))
            strDeviceID = "null";
        else
        {
            saveinfostolocal(activity, "getDeviceID", strDeviceID);
        }
        return strDeviceID;
    }

    /**
     * Returns the cached "getMac" entry, or reads the Wi-Fi MAC, lower-cases it and caches it.
     * Because the lower-cased form is what gets stored, every later call returns the same casing.
     */
    public static String getMac(Activity activity) {
        String strMAC = null;
        if (activity == null) {
            Log.i("com.kx.androidsdk.debug", "getMac activity is null");
        } else {
            try {
                String savedinfo = getdeviceinfo(activity, "getMac");
                if (!savedinfo.equals("none")) {
                    return savedinfo;

                }
                WifiManager wifiMan = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiMan != null) {
                    WifiInfo wifiInf = wifiMan.getConnectionInfo();
                    if (wifiInf != null) {
                        strMAC = wifiInf.getMacAddress();
                        if (strMAC != null && (strMAC.length() > 0)) {
                            // Locale.ENGLISH keeps the case mapping the same whatever the device's
                            // default locale is.
                            strMAC = strMAC.toLowerCase(Locale.ENGLISH);
                        }
                    }
                }
            } catch (Exception e) {
                CommonLogUtils.e(e);
            }

        }
        if (strMAC == null || (strMAC.length() <= 0))
            strMAC = "null";
        else
        {
            saveinfostolocal(activity, "getMac", strMAC);
        }
        return strMAC;
    }

    /**
     * Reads the "ro.serialno" system property through reflection on the hidden
     * android.os.SystemProperties.get(String). It needs no Activity and is not cached. Any
     * reflection failure is logged and gives "null".
     */
    public static String getSerialNumber() {
        String strSerialNumber = null;
        try {
            Class<?> c = Class
                    .forName("android.os.SystemProperties");
            if (c != null) {
                Method get = c.getMethod("get", String.class);
                // get is a static method, so the receiver passed to invoke is ignored; only the
                // key argument matters.
                Object rto = get.invoke(c, "ro.serialno");
                if (rto != null)
                    strSerialNumber = (String) rto;
            }
        } catch (Exception e) {
            CommonLogUtils.e(e);
        }
        if (strSerialNumber == null || (strSerialNumber.length() <= 0))
            strSerialNumber = "null";
        return strSerialNumber;
    }

    /**
     * Returns the cached "getOpenUDID" entry, or Settings.Secure.ANDROID_ID. When that is null or
     * empty it falls back to getMac, and only caches the result when an activity is present.
     */
    public static String getOpenUDID(Activity activity) {
        String openUDID = null;
        if (activity == null) {
            Log.i("com.kx.androidsdk.debug", "getIMEI activity is null");
        } else {
            // Unlike the other identifier getters, this lookup has no try block, so an exception
            // from the preferences or the content resolver reaches the caller.
            String savedinfo = getdeviceinfo(activity, "getOpenUDID");
            if (!savedinfo.equals("none")) {
                return savedinfo;

            }
            openUDID = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        // This fallback also runs when activity is null; getMac(null) then logs and returns
        // "null".
        if (openUDID == null || (openUDID.length() <= 0))
            openUDID = getMac(activity);
        if (openUDID == null || (openUDID.length() <= 0))
            openUDID = "null";
        else if (activity != null)
        {
            saveinfostolocal(activity, "getOpenUDID", openUDID);
        }
        return openUDID;
    }

    /**
     * Makes no telephony query: it returns getOpenUDID's value, with getMac as a second fallback
     * when that is null or empty. isUseMAC is a local constant, so the fallback is always enabled.
     */
    public static String getIMEI(Activity activity) {
        boolean isUseMAC = true;

        String strIMEI = getOpenUDID(activity);

        if (isUseMAC) {
            if (strIMEI == null || (strIMEI.length() <= 0)) {
                strIMEI = getMac(activity);
            }
        }

        if (strIMEI == null || (strIMEI.length() <= 0))
            strIMEI = "null";
        return strIMEI;
    }

    /**
     * Returns the package name read back from PackageInfo for the calling package. Only
     * NameNotFoundException is caught and logged; the outcome then becomes "null".
     */
    public static String getAppID(Activity activity) {
        String strAppID = null;
        if (activity == null) {
            Log.i("com.kx.androidsdk.debug", "getAppID activity is null");
        } else {
            PackageManager packageManager = activity.getPackageManager();
            try {
                String strPackageName = activity.getPackageName();
                if (packageManager != null && strPackageName != null) {
                    PackageInfo info = packageManager.getPackageInfo(
                            strPackageName, 0);
                    if (info != null)
                        strAppID = info.packageName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                CommonLogUtils.e(e);
            }
        }
        if (strAppID == null || (strAppID.length() <= 0))
            strAppID = "null";
        return strAppID;
    }

    /**
     * Returns the manifest versionName and logs it; an unset versionName or a failed lookup gives
     * "null".
     */
    public static String getAppVersion(Activity activity) {
        String strVersionName = null;
        if (activity == null) {
            Log.i("com.kx.androidsdk.debug", "getAppVersion activity is null");
        } else {
            PackageManager packageManager = activity.getPackageManager();
            try {
                String strPackageName = activity.getPackageName();
                if (packageManager != null && strPackageName != null) {
                    PackageInfo info = packageManager.getPackageInfo(
                            strPackageName, 0);
                    if (info != null) {
                        strVersionName = info.versionName;
                        CommonLogUtils.i("versionname:" + strVersionName);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                CommonLogUtils.e(e);
            }
        }
        if (strVersionName == null || (strVersionName.length() <= 0))
            strVersionName = "null";
        return strVersionName;
    }

    /**
     * Reads a string meta-data entry from the manifest. It accepts only values that start with
     * "gameid_" and drops that 7-character prefix, for example "gameid_1001" gives "1001". A value
     * of just "gameid_" leaves an empty string, which becomes "null". Bundle.getString gives null
     * for a non-string entry such as an integer, which also ends in "null".
     */
    public static String getGameID(Activity activity) {
        String strGameID = null;
        if (activity == null) {
            Log.i("com.kx.androidsdk.debug", "getGameID activity is null");
        } else {
            PackageManager packageManager = activity.getPackageManager();
            try {
                String strPackageName = activity.getPackageName();
                if (packageManager != null && strPackageName != null) {
                    ApplicationInfo info = packageManager
                            .getApplicationInfo(strPackageName,
                                    PackageManager.GET_META_DATA);
                    if (info != null) {
                        Bundle bundle = info.metaData;
                        if (bundle != null) {
                            String strTempID = bundle
                                    .getString("renrengameskit_gameid");
                            if (strTempID != null && strTempID.length() > 0
                                    && strTempID.startsWith("gameid_")) {
                                strGameID = strTempID.substring(7);
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                CommonLogUtils.e(e);
            }

        }
        if (strGameID == null || (strGameID.length() <= 0))
            strGameID = "null";
        return strGameID;
    }

    /**
     * Resource type names passed to getIdentifier by getRid; each constant's value equals its own
     * name.
     */
    public enum RTypes {
        id("id"), drawable("drawable"), layout("layout"), string("string"), array(
                "array"), color("color"), style("style");
        private final String value;

        public String getValue() {
            return this.value;
        }

        private RTypes(String v) {
            this.value = v;
        }

    }

    /**
     * Counts a package as installed only when it has a launch intent, so an installed package with
     * no launcher activity reports false. Any exception, for example from a null context, is
     * logged and also gives false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            Log.i(TAG, "start isAppInstalled:" + packageName);
            PackageManager pManager = context.getPackageManager();
            Intent it = pManager.getLaunchIntentForPackage(packageName);
            if (it != null) {
                installed = true;
            }
            Log.i(TAG, "isAppInstalled over:" + installed);
        }
        catch (Exception e) {
            Log.i(TAG, "error:" + e.getMessage());
        }
        return installed;
    }

    /**
     * Starts the package's launch intent from the given context. When there is no launch intent it
     * only logs. Any exception is logged and swallowed, so the caller gets no failure signal
     * either way.
     */
    public static void launchApp(Context context, String packageName) {
        try {
            Log.i(TAG, "start launchApp");
            PackageManager pManager = context.getPackageManager();
            Intent it = pManager.getLaunchIntentForPackage(packageName);
            if(it != null) {
                context.startActivity(it);
                Log.i(TAG, "launchApp over");
            } else {
               Log.i(TAG, "launchApp fail ,com.tencent.mm not found");
            }
        }
        catch (Exception e) {
            Log.i(TAG, "error:" + e.getMessage());
        }
    }
    /**
     * Looks up the calling package's ApplicationInfo through the application context's package
     * manager and returns its display label cast to String.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = null;
        PackageManager packageManager = null;
        try {
            packageManager = context.getApplicationContext()
                    .getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return (String) packageManager
                .getApplicationLabel(applicationInfo);
    }
    /**
     * The context must be an Activity because of the cast. Building the dialog inside
     * runOnUiThread lets callers use this from any thread. The single positive button opens
     * updateUrl with ACTION_VIEW and then ends the process, so nothing in this app runs after the
     * click.
     */
    public static void updateApp(final Context context, final String title,
                                 final String message, final String buttonText, final String updateUrl) {
        Activity activity = (Activity) context;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(buttonText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri uri = Uri.parse(updateUrl);
                                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                        context.startActivity(it);
                                        // The process ends right after the viewer is requested;
                                        // the opened activity belongs to another component and is
                                        // not affected.
                                        System.exit(0);
                                    }
                                }).create().show();
            }
        });

    }

    /**
     * Parses alternating key and value tokens split on "#", for example "a#1#b#2" gives {a="1",
     * b="2"}. Inputs of two characters or fewer give an empty Bundle. String.split drops trailing
     * empty tokens, so "a##b" gives a="" and the unpaired "b" is discarded.
     */
    public static Bundle strings2Bundle(String strings)
    {
        Bundle bundle = new Bundle();
        if(strings != null && (strings.length() > 2))
        {
            String[] itemstrings = strings.split("#");
            String keyString = null;
            for(String item:itemstrings)
            {
                // A null keyString means the next token is a key. A repeated key overwrites the
                // earlier value, so the last pair wins.
                if(keyString == null)
                {
                    keyString = item;
                }
                else
                {
                    bundle.putString(keyString, item);
                    keyString = null;
                }
            }
        }

        return bundle;
    }

    /**
     * Uses the same pairing rules as strings2Bundle but fills a Properties object; a repeated key
     * keeps the last value, and a trailing unpaired key is dropped.
     */
    public static Properties strings2Propties(String strings)
    {
        Properties prop = new Properties();
        if(strings != null && (strings.length() > 2))
        {
            String[] itemstrings = strings.split("#");
            String keyString = null;
            for(String item:itemstrings)
            {
                if(keyString == null)
                {
                    keyString = item;
                }
                else
                {
                    prop.put(keyString, item);
                    keyString = null;
                }
            }
        }

        return prop;
    }

    /**
     * Writes each entry as key#value#, then cuts the final '#', so {a="1", b="2"} gives "a#1#b#2"
     * in keySet order. Non-string values come out as the text "null" through getString. A '#'
     * inside a key or value shifts the pairing when the text is parsed back.
     */
    public static String bundle2strings(Bundle bundle)
    {
        String strings = "";
        Set<String> keys = bundle.keySet();
        for (String item : keys)
        {
            strings += item;
            strings += "#";
            strings += bundle.getString(item);
            strings += "#";
        }
        // An empty bundle leaves "", and this check stops substring from running with a negative
        // end index.
        if(strings.length() > 0)
        {
            strings = strings.substring(0,strings.length()-1);
        }
        return strings;
    }

    /**
     * containsKey tells an absent key apart from a present one, so a key stored with a null or
     * non-string value returns null rather than the default.
     */
    public static String getValueWithDefaultValue(Bundle bundle,String key,String defaultValue)
    {
        if(bundle.containsKey(key))
        {
            return bundle.getString(key);
        }
        else
        {
            return defaultValue;
        }
    }

    /**
     * A present key holding a non-int value makes Bundle.getInt return 0, not defaultValue.
     */
    public static int getValueWithDefaultValue(Bundle bundle,String key,int defaultValue)
    {
        if(bundle.containsKey(key))
        {
            return bundle.getInt(key);
        }
        else
        {
            return defaultValue;
        }
    }


    /**
     * Sorts mobile subtypes into generations. Anything not listed, including unknown or newer
     * types, keeps the initial "2G".
     */
    private static String solveType(int nType) {
        String strRet = "2G";
        if ((nType == TelephonyManager.NETWORK_TYPE_EDGE)
                || (nType == TelephonyManager.NETWORK_TYPE_GPRS)
                || (nType == TelephonyManager.NETWORK_TYPE_CDMA)) {
            strRet = "2G";
        } else if ((nType == TelephonyManager.NETWORK_TYPE_UMTS)
                || (nType == TelephonyManager.NETWORK_TYPE_HSDPA)
                || (nType == TelephonyManager.NETWORK_TYPE_HSUPA)
                || (nType == TelephonyManager.NETWORK_TYPE_HSPA)
                || (nType == TelephonyManager.NETWORK_TYPE_EVDO_0)
                || (nType == TelephonyManager.NETWORK_TYPE_EVDO_A)) {
            strRet = "3G";
        } else if (nType == TelephonyManager.NETWORK_TYPE_LTE) {
            strRet = "4G";
        }

        return strRet;
    }

    /**
     * Converts any meta-data value with toString, so an integer 5 gives "5" and a boolean gives
     * "true". A missing key, missing metadata or lookup failure gives "null", which cannot be told
     * apart from a stored value "null".
     */
    public static String getMetaData(Activity activity, String name) {
        String strRet = null;
        if (activity == null) {
            Log.i("com.kx.androidsdk.debug", " activity is null");
        } else {
            PackageManager packageManager = activity.getPackageManager();
            try {
                String strPackageName = activity.getPackageName();
                if (packageManager != null && strPackageName != null) {
                    ApplicationInfo info = packageManager
                            .getApplicationInfo(strPackageName,
                                    PackageManager.GET_META_DATA);
                    if (info != null) {
                        Bundle bundle = info.metaData;
                        if (bundle != null) {
                            Object obj = bundle.get(name);
                            if (obj != null) {
                                strRet = obj.toString();
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                CommonLogUtils.e(e);
            }

        }
        if (strRet == null || (strRet.length() <= 0))
            strRet = "null";
        return strRet;
    }

    /**
     * Calls a public static method through reflection, with parameter types taken from the runtime
     * classes of args. This means an Integer argument will not match a method declared with int,
     * nor one with a supertype parameter. A null args array or a null element throws, because that
     * NullPointerException is not among the caught exceptions.
     */
    public static Object callStaticMethod(String className, String methodName, Object[] args)
    {
        // Boolean false is returned when any listed reflection failure occurs; a void method gives
        // null from invoke.
        Object retObject = false;
        try {
            Class<?> myClass = Class.forName(className);
            Class<?>[] argClasses = new Class<?>[args.length];

            for (int i = 0, j = args.length; i < j; i++) {
                argClasses[i] = args[i].getClass();
            }
            Method method = myClass.getMethod(methodName, argClasses);
            retObject = method.invoke(null, args);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return retObject;
    }

    /**
     * Sets loginRequest.deviceudid to the MAC before the map is built, so getdeviceudid is read
     * after that change. It signs with variant 3 and posts to "local.monthlystat.go". An
     * IOException gives "error".
     */
    public static String getMonthlyStat(Activity activity,FDLoginRequest loginRequest)
    {
        loginRequest.deviceudid = CommonUtil.getMac(activity);
        HashMap<String, String> pdata = new HashMap<String, String>();
        pdata.put("timestamp", loginRequest.gettimestamp());
        pdata.put("gameid", loginRequest.getgameid());
        pdata.put("serverid", loginRequest.getserverid());
        pdata.put("logintype", loginRequest.getlogintype());
        pdata.put("device", loginRequest.getdevice());
        pdata.put("devicetype", loginRequest.getdevicetype());
        pdata.put("deviceversion", loginRequest.getdeviceversion());
        pdata.put("deviceudid", loginRequest.getdeviceudid());
        pdata.put("devicemac", CommonUtil.getMac(activity));
        pdata.put("deviceidfa", "-1");
        pdata.put("appversion", loginRequest.getappversion());
        pdata.put("appsflyerid", loginRequest.getappsflyerid());
        pdata.put("sdktitle", CommonUtil.getAppVersion(activity));
        pdata.put("sdkversion", CommonUtil.getSDKVersion());
        pdata.put("username", loginRequest.getusername());
        pdata.put("password", loginRequest.getpassword());
        pdata.put("sign", loginRequest.getsign(3));
        pdata.put("userid", loginRequest.userid);
        String info = "";
        try
        {
            String baseurl = loginRequest.getbasesdkurl();
            // Makes sure there is a trailing slash so that the "sdk/" suffix test and the relative
            // endpoint join work.
            if(!baseurl.endsWith("/"))
            {
                baseurl += "/";
            }
            // Cuts the URL just after its first "/sdk/", for example "ab/sdk/v2" becomes
            // "ab/sdk/v2/", where the index is 2, giving "ab/sdk/". A URL with no "/sdk/" after
            // position 1 is kept with only the slash added.
            if(!baseurl.endsWith("sdk/"))
            {
                int indexTemp = baseurl.indexOf("/sdk/");
                if(indexTemp > 1)
                {
                    baseurl = baseurl.substring(0, indexTemp+5);
                }
            }
            info = getRequestInfo(baseurl + "local.monthlystat.go", pdata, 2);
        } catch (IOException e)
        {
            info = "error";
        }
        return info;
    }

    /**
     * Builds the same fields as getMonthlyStat plus name and idcard, signs with variant 2 and
     * posts to "local.faceid.go". An IOException gives "error".
     */
    public static String gotoCertificationFaceId(Activity activity,FDLoginRequest loginRequest)
    {
        loginRequest.deviceudid = CommonUtil.getMac(activity);
        HashMap<String, String> pdata = new HashMap<String, String>();
        pdata.put("timestamp", loginRequest.gettimestamp());
        pdata.put("gameid", loginRequest.getgameid());
        pdata.put("serverid", loginRequest.getserverid());
        pdata.put("logintype", loginRequest.getlogintype());
        pdata.put("device", loginRequest.getdevice());
        pdata.put("devicetype", loginRequest.getdevicetype());
        pdata.put("deviceversion", loginRequest.getdeviceversion());
        pdata.put("deviceudid", loginRequest.getdeviceudid());
        pdata.put("devicemac", CommonUtil.getMac(activity));
        pdata.put("deviceidfa", "-1");
        pdata.put("appversion", loginRequest.getappversion());
        pdata.put("appsflyerid", loginRequest.getappsflyerid());
        pdata.put("sdktitle", CommonUtil.getAppVersion(activity));
        pdata.put("sdkversion", CommonUtil.getSDKVersion());
        pdata.put("username", loginRequest.getusername());
        pdata.put("password", loginRequest.getpassword());
        pdata.put("sign", loginRequest.getsign(2));
        pdata.put("userid", loginRequest.userid);
        pdata.put("name", loginRequest.name);
        pdata.put("idcard", loginRequest.idcard);
        String info = "";
        try
        {
            String baseurl = loginRequest.getbasesdkurl();
            if(!baseurl.endsWith("/"))
            {
                baseurl += "/";
            }
            if(!baseurl.endsWith("sdk/"))
            {
                int indexTemp = baseurl.indexOf("/sdk/");
                if(indexTemp > 1)
                {
                    baseurl = baseurl.substring(0, indexTemp+5);
                }
            }
            info = getRequestInfo(baseurl + "local.faceid.go", pdata, 2);
        } catch (IOException e)
        {
            info = "error";
        }
        return info;
    }

    /**
     * Returns "fail:99" with no network call when gameid, username or password equals "0".
     * Otherwise it signs with variant 1 and posts to "sdk.login.go" without a userid field.
     */
    public static String checkCertificationInfo(Activity activity,FDLoginRequest loginRequest)
    {
        if(loginRequest.getgameid().equals("0") || loginRequest.getusername().equals("0") || loginRequest.getpassword().equals("0"))
        {
            return "fail:99";
        }
        loginRequest.deviceudid = CommonUtil.getMac(activity);
        HashMap<String, String> pdata = new HashMap<String, String>();
        pdata.put("timestamp", loginRequest.gettimestamp());
        pdata.put("gameid", loginRequest.getgameid());
        pdata.put("serverid", loginRequest.getserverid());
        pdata.put("logintype", loginRequest.getlogintype());
        pdata.put("device", loginRequest.getdevice());
        pdata.put("devicetype", loginRequest.getdevicetype());
        pdata.put("deviceversion", loginRequest.getdeviceversion());
        pdata.put("deviceudid", loginRequest.getdeviceudid());
        pdata.put("devicemac", CommonUtil.getMac(activity));
        pdata.put("deviceidfa", "-1");
        pdata.put("appversion", loginRequest.getappversion());
        pdata.put("appsflyerid", loginRequest.getappsflyerid());
        pdata.put("sdktitle", CommonUtil.getAppVersion(activity));
        pdata.put("sdkversion", CommonUtil.getSDKVersion());
        pdata.put("username", loginRequest.getusername());
        pdata.put("password", loginRequest.getpassword());
        pdata.put("sign", loginRequest.getsign(1));
        String info = "";
        try
        {
            String baseurl = loginRequest.getbasesdkurl();
            if(!baseurl.endsWith("/"))
            {
                baseurl += "/";
            }
            if(!baseurl.endsWith("sdk/"))
            {
                int indexTemp = baseurl.indexOf("/sdk/");
                if(indexTemp > 1)
                {
                    baseurl = baseurl.substring(0, indexTemp+5);
                }
            }
            info = getRequestInfo(baseurl + "sdk.login.go", pdata, 2);
        } catch (IOException e)
        {
            info = "error";
        }
        return info;
    }

    /**
     * Joins the parameters as "k=v&k=v" with only the values URL-encoded. Method type 2 sends them
     * as a POST body; any other value sends a GET with them as the query string. Returns the
     * response body, "error" after a ProtocolException, and otherwise lets IOException reach the
     * caller.
     */
    public static String getRequestInfo(String url, HashMap<String, String> param,int method_type) throws IOException
    {
        String result = "";
        StringBuilder paramstr = new StringBuilder();
        System.out.println("param===============param=================");
        if (null != param) {
            if (!param.isEmpty()) {
                Iterator<String> it = param.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = param.get(key);
                    paramstr.append(key).append('=');
                    paramstr.append(URLEncoder.encode(value));
                    paramstr.append('&');
                }
                // Removes the trailing '&'. This only runs for a non-empty map, so the builder is
                // never empty here.
                paramstr.deleteCharAt(paramstr.length() - 1);
            }
        }
        result = "error";
        try {
            URL mURL;
            HttpURLConnection con;
            if (2 == method_type) {
                mURL = new URL(url);
                con = (HttpURLConnection) mURL.openConnection();
                con.setDoOutput(true);// 使用 URL 连接进行输出
                con.setUseCaches(false);
                con.setRequestMethod("POST");// 设置请求方法
                try
                {
                    DataOutputStream dos = new DataOutputStream(con.getOutputStream());
                    dos.write(paramstr.toString().getBytes());
                    dos.flush();
                    dos.close();
                }
                catch (IOException e)
                {
                    Log.e("HttpTool", e.toString());
                    // Rethrown so the caller sees the write failure; the read below is skipped.
                    throw e;
                }
            } else {
                mURL = new URL(url + "?" + paramstr.toString());
                con = (HttpURLConnection) mURL.openConnection();
                con.setRequestMethod("GET");
            }
            // Reading the input stream completes the request; HttpURLConnection throws IOException
            // here for an error status, and it reaches the caller.
            InputStreamReader isr = new InputStreamReader(con.getInputStream());
            BufferedReader br = new BufferedReader(isr);
            String tempStr = "";
            result = "";
            // readLine removes line breaks, so a body "a\nb" is returned as "ab".
            while ((tempStr = br.readLine()) != null) {
                result += tempStr;
            }
            br.close();
            con.disconnect();
        } catch (final ProtocolException e) {
            Log.e("HttpTool", e.toString());
        }

        return result;
    }
    /**
     * Resolves a resource id by name and type within the activity's own package; getIdentifier
     * returns 0 when there is no such resource.
     */
    public static int getRid(String fieldName, RTypes type, Activity activity) {
        return activity.getResources().getIdentifier(fieldName, type.getValue(), activity.getPackageName());
    }

    /**
     * Stores under the same key the matching getter reads with getdeviceinfo; commit writes
     * synchronously before returning.
     */
    private static void saveinfostolocal(Activity activity, String key, String value)
    {
        SharedPreferences.Editor editor = activity
                .getSharedPreferences("deviceinfos", Context.MODE_PRIVATE)
                .edit();
        editor.putString(key, value);
        editor.commit();
    }
    /**
     * "none" is the missing-key sentinel, so a stored value of "none" would be treated as absent
     * and computed again.
     */
    private static String getdeviceinfo(Activity activity, String key)
    {
        return  activity
                .getSharedPreferences("deviceinfos", Context.MODE_PRIVATE).getString(key, "none");
    }
}
