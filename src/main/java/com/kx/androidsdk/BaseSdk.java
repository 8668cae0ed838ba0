/*
 * Holds the activity and the game's listener for an Sdk subclass. createInstance stores both
 * before calling the subclass's onCreateInstance, so both are set before any notification is sent.
 * Subclasses register the functions they offer, which isSupportedFunction answers from a set. They
 * report results through sendMessage, which flattens a Bundle into the key#value string the
 * listener receives. Static helpers build URL-encoded query or form strings and an MD5 signature
 * over sorted keys, and setupNotification schedules a one-off alarm whose broadcast
 * NotificationReceiver turns into a system notification.
 */
package com.kx.androidsdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class BaseSdk {
    /**
     * The activity given to createInstance; setupNotification uses it for the default title, the
     * receiver intent and the alarm service, so it must be set first.
     */
    protected Activity _context = null;
    private SdkNotificationListener _listener = null;
    /**
     * Filled by subclasses through addSupportedFunction; being a set, a name added twice is kept
     * once, and lookups are exact, case-sensitive matches.
     */
    private final Set<String> _supportedFunctions = new HashSet<String>();

    // Set by initSDK and the login check for the game to read
    public boolean iscertificationobj = false;
    public boolean SupportFaceId = false;
    public boolean SupportCharge = false;
    public String age = "";
    public String birthday = "";

    /**
     * The fields are stored before onCreateInstance runs, so that hook can already use _context
     * and send messages; a later call replaces both.
     */
    public void createInstance(Activity act, SdkNotificationListener listener) {
        _context = act;
        _listener = listener;
        onCreateInstance();
    }

    protected void addSupportedFunction(String functionName) {
        _supportedFunctions.add(functionName);
    }

    public boolean isSupportedFunction(String functionName) {
        return _supportedFunctions.contains(functionName);
    }

    /** Hands the notification to the game, its bundle as a key#value string. */
    protected void sendMessage(String name, Bundle bundle) {
        // _listener starts null, so this throws NullPointerException until createInstance has run.
        _listener.onSdkNotification(name, CommonUtil.bundle2strings(bundle));
    }

    /** "?k=v&k=v" with URL-encoded (UTF-8) values. */
    public static String paramBuilder(HashMap<String, String> param) {
        return "?" + postParamBuilder(param);
    }

    /** "k=v&k=v" with URL-encoded (UTF-8) values. */
    public static String postParamBuilder(HashMap<String, String> param) {
        return join(param, true);
    }

    /** The MD5 of "k=v&k=v" with the keys in ascending order. */
    public static String getMD5_ASC(HashMap<String, String> param) {
        // The TreeMap orders keys by String.compareTo and values stay unencoded: {c=2, ba=x y&z}
        // is hashed as "ba=x y&z&c=2".
        return CommonMD5Util.getMD5(join(new TreeMap<String, String>(param), false));
    }

    /**
     * Entries are joined in the map's iteration order, which is unspecified for a HashMap and
     * ascending for a TreeMap; keys are never encoded.
     */
    private static String join(Map<String, String> param, boolean encode) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : param.entrySet()) {
                // A null value becomes empty, so {a=null} gives "a=".
                String value = entry.getValue() == null ? "" : entry.getValue();
                // The separator goes before every entry but the first, so an empty map gives an
                // empty string and paramBuilder then gives just "?".
                if (builder.length() > 0) {
                    builder.append('&');
                }
                // URLEncoder uses form encoding, so a space becomes + and & becomes %26: "x y&z"
                // is written as "x+y%26z".
                builder.append(entry.getKey()).append('=').append(encode ? URLEncoder.encode(value, "UTF-8") : value);
            }
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this branch is not expected to run; wrapping it
            // lets the method declare no checked exception.
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

    /**
     * A local notification: title, content and delay (seconds from now, default 0) from the
     * key#value string; the alarm's broadcast reaches NotificationReceiver, which posts it.
     */
    public void setupNotification(String notificationParam) {
        Bundle bundle = CommonUtil.strings2Bundle(notificationParam);
        String title = CommonUtil.getValueWithDefaultValue(bundle, "title", CommonUtil.getApplicationName(_context));
        String content = CommonUtil.getValueWithDefaultValue(bundle, "content", "");
        // Seconds as text, parsed with Long.parseLong, so a non-numeric delay throws
        // NumberFormatException; "delay#60" sets the alarm 60 000 ms after now.
        long delay = Long.parseLong(CommonUtil.getValueWithDefaultValue(bundle, "delay", "0"));
        Intent intent = new Intent(_context, NotificationReceiver.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        // The request code is the hash of title+content, so a second call with the same text
        // yields the same PendingIntent (its extras updated by FLAG_UPDATE_CURRENT), and
        // AlarmManager replaces the earlier alarm for it rather than adding one.
        PendingIntent pending = PendingIntent.getBroadcast(_context, (title + content).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; set() is inexact on
        // current Android, so delivery may come somewhat after the requested time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 1000, pending);
    }

    /** Returns false, so the activity does its own back. */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The game's calls each take their values as one key#value string, charge included, as the
     * tests show; results come back through sendMessage.
     */
    public abstract void initSDK(String initValues);
    public abstract void login(String loginValues);
    public abstract void logout(String logoutValues);
    public abstract void charge(String chargeJson);
    public abstract void setRoleData(String roleInfo);
    public abstract void reportLogin(String param);
    public abstract void accountSwitch(String params);
    public abstract void share(String shareContent);
    public abstract void sendTrackEvent(String trackEvent);
    public abstract String getIsLogined();
    public abstract String getAccountId();
    public abstract String getPlatform();
    public abstract String getChargePlatform();
    public abstract void showToolBar();
    public abstract void hideToolBar();
    public abstract void onCreateInstance();
    /**
     * Lifecycle hooks GameActivity forwards after calling each super method.
     */
    public abstract void onCreate(Bundle savedInstanceState);
    public abstract void onStart();
    public abstract void onRestart();
    public abstract void onResume();
    public abstract void onPause();
    public abstract void onStop();
    public abstract void onDestroy();
    public abstract void onNewIntent(Intent intent);
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
    public abstract void onConfigurationChanged(Configuration newConfig);
    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    /**
     * Returning true tells GameActivity the key is consumed, so the activity's own onKeyDown is
     * skipped.
     */
    public abstract boolean onKeyDown(int keyCode, KeyEvent event);
}
