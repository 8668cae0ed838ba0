/*
 * Checks CommonUtil's device, network, app-info, key#value and account-server helpers against
 * Robolectric shadows and the shared game server. Robolectric resets application state between
 * tests, so values the helpers save to shared preferences persist only within a test.
 * deviceIdsAreKeptOnceRead depends on that persistence.
 */
package com.kx.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.kx.sgqyz.sharelibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {
    /**
     * A new activity per test, created and resumed by setup(), is the Context every helper gets.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void deviceAndNetworkInfo() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Network type is reported by category: TYPE_WIFI gives "wifi", a mobile subtype of 10
        // gives "3G" and NETWORK_TYPE_LTE gives "4G".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", CommonUtil.getConnectInfo(activity));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 10, true, NetworkInfo.State.CONNECTED));
        assertEquals("3G", CommonUtil.getConnectInfo(activity));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals("4G", CommonUtil.getConnectInfo(activity));
        // With no active network the result is the text "null", not a null reference.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("null", CommonUtil.getConnectInfo(activity));

        // These helpers read Build fields, which Robolectric fills itself, so the expectations
        // read the same fields.
        assertEquals(Build.MODEL, CommonUtil.getDeviceType());
        assertEquals(Build.MODEL, CommonUtil.getDetailDeviceType());
        assertEquals(Build.VERSION.RELEASE, CommonUtil.getDeviceVersion());
        assertFalse(CommonUtil.getSerialNumber().isEmpty());
        assertEquals("android", CommonUtil.getAppType());
        assertEquals("1.1.6", CommonUtil.getSDKVersion());
        assertEquals("false", CommonUtil.isJailBroken());
    }

    @Test
    public void deviceIdsAreKeptOnceRead() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("AA:BB:CC:DD:EE:FF");
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        // The UUID is the MD5 of serial, ANDROID_ID and the Wi-Fi MAC joined by underscores, here
        // "<serial>_android-1_AA:BB:CC:DD:EE:FF".
        String uuid = CommonMD5Util.getMD5(CommonUtil.getSerialNumber() + "_android-1_AA:BB:CC:DD:EE:FF");

        assertEquals(uuid, CommonUtil.getUUID(activity));
        // getMac lowercases the MAC, while getDeviceID hashes it as read, in upper case.
        assertEquals("aa:bb:cc:dd:ee:ff", CommonUtil.getMac(activity));
        assertEquals(CommonMD5Util.getMD5("AA:BB:CC:DD:EE:FF"), CommonUtil.getDeviceID(activity));
        assertEquals("android-1", CommonUtil.getIMEI(activity));

        // Changing the MAC and ANDROID_ID after the first reads leaves every result unchanged, so
        // each value is read once and then kept.
        shadowOf(wifi).setMacAddress("11:22:33:44:55:66");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-2");
        assertEquals(uuid, CommonUtil.getUUID(activity));
        assertEquals("aa:bb:cc:dd:ee:ff", CommonUtil.getMac(activity));
        assertEquals(CommonMD5Util.getMD5("AA:BB:CC:DD:EE:FF"), CommonUtil.getDeviceID(activity));
        assertEquals("android-1", CommonUtil.getOpenUDID(activity));
        // getOpenUDID's value is stored in the deviceinfos preferences under the method's own
        // name.
        assertEquals("android-1", activity.getSharedPreferences("deviceinfos", Context.MODE_PRIVATE).getString("getOpenUDID", null));
    }

    @Test
    public void appInfo() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("renrengameskit_gameid", "gameid_77");
        metaData.putInt("channel", 5);
        // The meta-data goes into the shadow package's ApplicationInfo, where the helpers read it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;

        assertEquals("com.kx.sgqyz.dl", CommonUtil.getAppID(activity));
        assertEquals("1.26.1", CommonUtil.getAppVersion(activity));
        // getGameID does not return the meta-data as is: "gameid_77" comes back as "77".
        assertEquals("77", CommonUtil.getGameID(activity));
        // An int meta-data value comes back as text, and a missing key gives the text "null".
        assertEquals("5", CommonUtil.getMetaData(activity, "channel"));
        assertEquals("null", CommonUtil.getMetaData(activity, "missing"));
        assertEquals("sgqyz", CommonUtil.getApplicationName(activity));
        // getRid looks an id up by name and resource type and must match the generated
        // R.id.privacy.
        assertEquals(R.id.privacy, CommonUtil.getRid("privacy", CommonUtil.RTypes.id, activity));
    }

    @Test
    public void otherAppsAndUpdate() {
        String other = "com.example.other";
        // isAppInstalled is false until the package is installed in the shadow package manager.
        assertFalse(CommonUtil.isAppInstalled(activity, other));
        PackageInfo info = new PackageInfo();
        info.packageName = other;
        ComponentName main = new ComponentName(other, other + ".Main");
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).installPackage(info);
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // launchApp resolves the package's MAIN/LAUNCHER activity, so this filter is what lets it
        // find Main.
        shadowOf(pm).addIntentFilterForActivity(main, filter);

        assertTrue(CommonUtil.isAppInstalled(activity, other));
        CommonUtil.launchApp(activity, other);
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        // Its button opens the URL and ends the process, so it is not clicked here.
        CommonUtil.updateApp(activity, "New version", "Please update", "Update", "http://127.0.0.1/app.apk");
        // updateApp shows an AlertDialog whose title and positive button text are the arguments
        // given.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version", shadowOf(dialog).getTitle().toString());
        assertEquals("Update", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void keyValueStrings() {
        // Items pair up as key, value; a key without a value is dropped.
        Bundle bundle = CommonUtil.strings2Bundle("a#1#b#2#c");
        assertEquals(2, bundle.size());
        assertEquals("2", bundle.getString("b"));
        // A string with no # is a lone key without a value, so the bundle is empty.
        assertTrue(CommonUtil.strings2Bundle("ab").isEmpty());
        assertEquals("1", CommonUtil.strings2Propties("a#1#b#2#c").getProperty("a"));
        // bundle2strings and strings2Bundle round-trip; the bundles are compared through toString
        // because Bundle has no value equality.
        assertEquals(bundle.toString(), CommonUtil.strings2Bundle(CommonUtil.bundle2strings(bundle)).toString());

        assertEquals("1", CommonUtil.getValueWithDefaultValue(bundle, "a", "x"));
        assertEquals("x", CommonUtil.getValueWithDefaultValue(bundle, "z", "x"));
        bundle.putInt("n", 3);
        // The int overload reads int values: n holds 3, while the missing m gives the default 9.
        assertEquals(3, CommonUtil.getValueWithDefaultValue(bundle, "n", 9));
        assertEquals(9, CommonUtil.getValueWithDefaultValue(bundle, "m", 9));

        // callStaticMethod calls a static method by class and method name and returns its result;
        // an unknown class gives Boolean false instead of throwing.
        assertEquals("android", CommonUtil.callStaticMethod(CommonUtil.class.getName(), "getAppType", new Object[0]));
        assertEquals(false, CommonUtil.callStaticMethod("com.kx.Missing", "getAppType", new Object[0]));
    }

    @Test
    public void accountServerCalls() throws Exception {
        // The shared server on its own port; the helpers append their paths to basesdkurl.
        String base = "http://127.0.0.1:" + AppHarness.server().getPort() + "/sdk/";
        // Without a password the request is refused before it is sent.
        assertEquals("fail:99", CommonUtil.checkCertificationInfo(activity, new FDLoginRequest("gameid#7#username#bob#basesdkurl#" + base)));

        // The expected replies echo the username, idcard and userid sent, so a wrong field in any
        // request shows up as a mismatch.
        FDLoginRequest request = new FDLoginRequest("gameid#7#username#bob#password#pw#userid#u1#idcard#110#basesdkurl#" + base + "login");
        assertEquals("ok:bob", CommonUtil.checkCertificationInfo(activity, request));
        assertEquals("ok:110", CommonUtil.gotoCertificationFaceId(activity, request));
        assertEquals("ok:u1", CommonUtil.getMonthlyStat(activity, request));

        HashMap<String, String> query = new HashMap<String, String>();
        query.put("umid", "u1");
        query.put("token", "t1");
        // Only the start is checked; the reply has more after "ok:u1:dl_u1:".
        assertTrue(CommonUtil.getRequestInfo(base + "login/dangle", query, 1).startsWith("ok:u1:dl_u1:"));
    }
}
