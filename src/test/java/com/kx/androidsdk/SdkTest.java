/*
 * Drives the Sdk end to end through GameActivity, the launcher, the shared game server and
 * Downjoy, reading outcomes from the log. The game's notifications appear under the sgqyz tag and
 * Downjoy's calls under the Downjoy tag. The Sdk lives for the whole run, so @Before resets its
 * init and login fields and Downjoy's answers, then clears the log. Answers are set before the
 * call they should drive, and notifications are awaited because they may arrive later through the
 * main looper. withServerDown makes the game server unreachable for one call by pointing the HTTP
 * proxy at a closed port.
 */
package com.kx.androidsdk;

import static com.kx.androidsdk.AppHarness.awaitLog;
import static com.kx.androidsdk.AppHarness.closedPort;
import static com.kx.androidsdk.AppHarness.lastLog;
import static com.kx.androidsdk.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.downjoy.Downjoy;
import com.downjoy.LoginInfo;
import com.kx.sgqyz.GameActivity;
import com.kx.sgqyz.sharelibrary.privacyactivity;
import com.kx.stubs.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    /**
     * The appid 1001 here reappears in the charge signature's ext and appid values; supportcharge
     * true sets SupportCharge.
     */
    private static final String CONFIG = "java#java#appid#1001#supportfaceid#false#supportcharge#true";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Sdk.getInstance gives the same object for the whole run, so this is the instance
     * GameActivity drives.
     */
    private final Sdk sdk = Sdk.getInstance();
    private GameServer server;

    @Before
    public void newProcess() throws Exception {
        server = AppHarness.server();
        // Sdk lives as long as the process: each test starts it as a new process would.
        ReflectionHelpers.setField(sdk, "_isInited", false);
        ReflectionHelpers.setField(sdk, "_sdk_UID", null);
        // Each test starts with cancel answers for login, payment and exit, so only the answers it
        // sets itself give success.
        Downjoy.answerLogin(Downjoy.CODE_CANCEL, null);
        Downjoy.answerPayment(Downjoy.CODE_CANCEL);
        Downjoy.answerExit(Downjoy.CODE_CANCEL);
        ShadowLog.clear();
    }

    private ActivityController<GameActivity> game(String sdkconfig) {
        // The config rides in the extra GameActivity passes to initSDK, and setup() runs the
        // activity through to resumed.
        Intent intent = new Intent(app, GameActivity.class).putExtra(GameActivity.EXTRA_SDKCONFIG, sdkconfig);
        return Robolectric.buildActivity(GameActivity.class, intent).setup();
    }

    /** The values of the game's newest notification of that name. */
    private static Bundle notification(String name) {
        // A logged message reads "LoginNotification k#v#..."; skipping the name and its space
        // leaves the key#value string.
        return CommonUtil.strings2Bundle(awaitLog("sgqyz", name + " ").substring(name.length() + 1));
    }

    private Bundle login(String umid, String token) {
        // Clearing first makes the await find this login's notification and not an earlier one.
        ShadowLog.clear();
        // Downjoy answers the next login with CODE_OK and this umid and token; whether the
        // notification says true still depends on the game server's check.
        Downjoy.answerLogin(Downjoy.CODE_OK, new LoginInfo(umid, token, "http://check.example/"));
        sdk.login("");
        return notification("LoginNotification");
    }

    /** The game's notification after the call, made while the game server can't be reached. */
    private static Bundle withServerDown(String name, Runnable call) throws IOException {
        // Kept so the finally block restores the JVM-wide port for the tests that follow.
        String port = System.getProperty("http.proxyPort");
        // Every http request made during the call fails to connect.
        System.setProperty("http.proxyPort", String.valueOf(closedPort()));
        try {
            ShadowLog.clear();
            call.run();
            return notification(name);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void launcherStartsGameActivityWhichRunsTheSdk() {
        // With these privacy_setting values stored, the launcher is expected to finish and start
        // GameActivity without user input.
        app.getSharedPreferences("privacy_setting", Context.MODE_PRIVATE).edit()
                .putString("isread", "true").putString("privacy_version", "2").commit();
        privacyactivity launcher = Robolectric.buildActivity(privacyactivity.class).setup().get();
        waitFor(launcher::isFinishing);
        // The launcher's started intent is reused, so GameActivity gets its sdkconfig extra.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();

        assertEquals("true", notification("INITSDKNotification").getString("result"));
        assertTrue(sdk.SupportCharge);
        // These calls run onPause, onStop, onRestart, onStart and onResume, and each must reach
        // Downjoy, logged as the call name followed by "[".
        game.pause().stop().restart().resume();
        for (String call : new String[]{"pause", "onStop", "onRestart", "onStart", "resume"}) {
            assertNotNull(call, lastLog("Downjoy", call + "["));
        }
        // The exit answer is still cancel, so after back opens the exit dialog the activity must
        // not be finishing.
        game.get().onBackPressed();
        assertNotNull(lastLog("Downjoy", "openExitDialog"));
        assertFalse(game.get().isFinishing());
    }

    @Test
    public void initSdkReadsItsValuesSetsUpDownjoyAndNotifies() {
        // No java or appid keys here, yet init still succeeds and reads both support flags.
        game("supportfaceid#false#supportcharge#true");
        assertFalse(sdk.SupportFaceId);
        assertTrue(sdk.SupportCharge);
        assertNotNull(lastLog("Downjoy", "setLogoutListener"));
        assertEquals("true", notification("INITSDKNotification").getString("result"));
    }

    @Test
    public void loginIsCheckedByTheGameServer() {
        game(CONFIG);
        // A birthday exactly fifteen years before today gives age "15", which the Sdk stores with
        // the birthday.
        String birthday = LocalDate.now().minusYears(15).toString();
        server.certify("u7", birthday);
        Bundle login = login("u7", "tok7");
        assertEquals("true", login.getString("result"));
        assertEquals("dl_u7", login.getString("userId"));
        // 32 characters, the length of CommonMD5Util's hex output.
        assertEquals(32, login.getString("token").length());
        // True for this 15-year-old; the next test expects false for a 1990 birthday.
        assertTrue(sdk.iscertificationobj);
        assertEquals("15", sdk.age);
        assertEquals(birthday, sdk.birthday);

        ShadowLog.clear();
        Downjoy.answerLogin(Downjoy.CODE_CANCEL, null);
        // A cancelled Downjoy login gives result false.
        sdk.login("");
        assertEquals("false", notification("LoginNotification").getString("result"));
    }

    @Test
    public void loginCheckRepliesOkOrFail() throws Exception {
        game(CONFIG);
        server.certify("adult", "1990-01-01");
        login("adult", "t");
        assertFalse(sdk.iscertificationobj);

        // Clears the stored UID so the next login starts logged out.
        ReflectionHelpers.setField(sdk, "_sdk_UID", null);
        // An empty token fails the server check, and the Sdk stays logged out.
        assertEquals("false", login("u8", "").getString("result"));
        assertEquals("false", sdk.getIsLogined());

        // Downjoy approves the login, but the check can't reach the server, so the game still gets
        // false and nobody is logged in.
        assertEquals("false", withServerDown("LoginNotification", () -> {
            Downjoy.answerLogin(Downjoy.CODE_OK, new LoginInfo("u8", "t8", "http://check.example/"));
            sdk.login("");
        }).getString("result"));
        assertEquals("false", sdk.getIsLogined());
    }

    @Test
    public void logoutNotifiesAndEndsTheLoginState() {
        game(CONFIG);
        login("u9", "t9");
        assertEquals("true", sdk.getIsLogined());
        // After login the account id is the Downjoy umid; after logout it is the empty string.
        assertEquals("u9", sdk.getAccountId());

        sdk.logout("");
        assertEquals("true", notification("LogoutNotification").getString("result"));
        assertEquals("false", sdk.getIsLogined());
        assertEquals("", sdk.getAccountId());
    }

    @Test
    public void chargeSignsWithGameServerAndPaysWithDownjoy() throws Exception {
        game(CONFIG);
        login("u5", "t5");
        // The price 6 reaches the signature as "6.00".
        String order = "orderID#o1#productName#gem#productPrice#6#productId#p1#roleId#r1#zoneId#z1";
        Downjoy.answerPayment(Downjoy.CODE_OK);
        sdk.charge(order);
        Bundle paid = notification("IAPNotification");
        assertEquals("true", paid.getString("result"));
        assertEquals("o1", paid.getString("orderId"));

        HashMap<String, String> signed = new HashMap<String, String>();
        signed.put("transNo", "o1");
        // ext joins roleId, zoneId, orderID, productId, the two-decimal price and appid with #.
        signed.put("ext", "r1#z1#o1#p1#6.00#1001");
        signed.put("moneyStr", "6.00");
        signed.put("roleId", "r1");
        signed.put("umid", "u5");
        signed.put("appid", "1001");
        // Downjoy's payment call is logged with the signature last, which must be the MD5 of
        // postParamBuilder over these values.
        assertTrue(lastLog("Downjoy", "openPaymentDialog").endsWith(CommonMD5Util.getMD5(BaseSdk.postParamBuilder(signed)) + "]"));

        ShadowLog.clear();
        Downjoy.answerPayment(Downjoy.CODE_CANCEL);
        // A cancelled payment gives result false.
        sdk.charge(order);
        assertEquals("false", notification("IAPNotification").getString("result"));

        Downjoy.answerPayment(Downjoy.CODE_OK);
        // Downjoy would approve, but signing needs the server, so the charge gives false; the
        // notification still carries the order's productName.
        Bundle unsigned = withServerDown("IAPNotification", () -> sdk.charge(order));
        assertEquals("false", unsigned.getString("result"));
        assertEquals("gem", unsigned.getString("productName"));
    }

    @Test
    public void roleDataReachesDownjoyWithItsType() {
        game(CONFIG);
        // The level is appended per call; every field goes to Downjoy, whose log ends with the
        // level and then the report type.
        String role = "roleId#r1#roleName#n1#zoneId#z1#zoneName#zn#roleCreateTime#1700000000#roleLevel#";
        // The first report enters the game; later ones at the same or a higher level are level-ups.
        sdk.setRoleData(role + "5");
        assertTrue(lastLog("Downjoy", "submitGameRoleData").endsWith(", 5, 1]"));
        sdk.setRoleData(role + "6");
        assertTrue(lastLog("Downjoy", "submitGameRoleData").endsWith(", 6, 3]"));
        // Level 5 first gives type 1 and 6 after it gives 3; 4 is below the last level, so it
        // gives type 1 again, and a createRole event gives type 2.
        sdk.setRoleData(role + "4");
        assertTrue(lastLog("Downjoy", "submitGameRoleData").endsWith(", 4, 1]"));
        sdk.sendTrackEvent("eventName#createRole#" + role + "1");
        assertTrue(lastLog("Downjoy", "submitGameRoleData").endsWith(", 1, 2]"));
    }

    @Test
    public void platformAndSupportedFunctions() {
        game(CONFIG);
        sdk.reportLogin("accountId#a1#serverId#s1");
        assertEquals("GAMESDK", sdk.getPlatform());
        assertEquals("GAMESDK", sdk.getChargePlatform());
        // Only names the Sdk registered through addSupportedFunction answer true.
        assertTrue(sdk.isSupportedFunction("setupNotification"));
        assertFalse(sdk.isSupportedFunction("share"));
    }

    @Test
    public void setupNotificationPostsALocalNotificationAfterTheDelay() throws Exception {
        game(CONFIG);
        // Read before the call, so the alarm should fall at now + 60 000 ms, with five seconds
        // allowed for the call itself.
        long now = System.currentTimeMillis();
        sdk.setupNotification("title#Energy#content#Full again#delay#60");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60000) < 5000);

        // Sending the alarm's PendingIntent delivers the broadcast, and idling the main looper
        // runs NotificationReceiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Energy", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full again", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void backAndLifecycleReachDownjoyOnlyAfterInit() {
        // Before any GameActivity has run initSDK, onPause does not reach Downjoy and back is left
        // to the activity.
        sdk.onPause();
        assertFalse(sdk.onBackPressed());
        assertNull(lastLog("Downjoy", "pause"));

        // After init the same calls reach Downjoy, and back is consumed by the exit dialog.
        game(CONFIG);
        sdk.onPause();
        assertNotNull(lastLog("Downjoy", "pause"));
        assertTrue(sdk.onBackPressed());
        assertNotNull(lastLog("Downjoy", "openExitDialog"));
    }
}
