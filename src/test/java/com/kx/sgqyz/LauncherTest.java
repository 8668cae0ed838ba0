/*
 * Drives the launcher activity, privacyactivity, under Robolectric against the local GameServer,
 * whose config carries privacy_version 2 and the notice and privacy page URLs. After fetching that
 * config the launcher either starts GameActivity at once, when the "privacy_setting" preferences
 * hold consent for the same version, or shows the consent panel R.id.privacy. Tests seed and read
 * those preferences through consent(), open the panel with showConsent() and tap the agreement
 * links with clickLink(). They use waitFor wherever the outcome follows the config request rather
 * than the launch call.
 */
package com.kx.sgqyz;

import static com.kx.androidsdk.AppHarness.closedPort;
import static com.kx.androidsdk.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.kx.androidsdk.AppHarness;
import com.kx.sgqyz.sharelibrary.R;
import com.kx.sgqyz.sharelibrary.privacyactivity;
import com.kx.stubs.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Robolectric gives each test a fresh application, so preferences written in one test do not
     * reach the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;

    /**
     * Runs before each test; the link tests expect pages to load from the returned server's
     * getServerListUrl().
     */
    @Before
    public void startServer() throws Exception {
        server = AppHarness.server();
    }

    /**
     * The assertions show the launcher keeping consent in this file under "isread" and
     * "privacy_version"; writing them before launch() decides whether the panel appears.
     */
    private SharedPreferences consent() {
        return app.getSharedPreferences("privacy_setting", Context.MODE_PRIVATE);
    }

    /**
     * setup() takes the activity through create, start and resume and returns without waiting for
     * the config answer.
     */
    private privacyactivity launch() {
        return Robolectric.buildActivity(privacyactivity.class).setup().get();
    }

    /** Launches and waits for the config, which shows the consent screen. */
    private privacyactivity showConsent() {
        privacyactivity launcher = launch();
        waitFor(() -> launcher.findViewById(R.id.privacy).getVisibility() == View.VISIBLE);
        return launcher;
    }

    /**
     * Calls onClick on the ClickableSpan covering the first character of name, as a tap would;
     * name must lie inside such a span, or no span is found and [0] fails.
     */
    private void clickLink(privacyactivity launcher, String name) {
        TextView link = launcher.findViewById(R.id.privacylink);
        Spanned text = (Spanned) link.getText();
        int at = text.toString().indexOf(name);
        text.getSpans(at, at, ClickableSpan.class)[0].onClick(link);
    }

    @Test
    public void launcherReadsServerConfigAndHandsSdkconfigTagsOn() {
        Intent home = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(privacyactivity.class.getName(), home.getComponent().getClassName());
        privacyactivity launcher = showConsent();
        launcher.findViewById(R.id.button1).performClick();

        // "2" is the privacy_version from the server's config, stored at acceptance so that a
        // later launch can compare it.
        assertEquals("2", consent().getString("privacy_version", null));
        // Tags outside sdkconfig, and notice, privacy and privacy_version, are not handed on.
        assertEquals("java#java#appid#1001#supportfaceid#false#supportcharge#true",
                shadowOf(launcher).getNextStartedActivity().getStringExtra(GameActivity.EXTRA_SDKCONFIG));
    }

    @Test
    public void storedConsentStartsGameAtOnceUnlessPrivacyVersionChanged() {
        // isread "true" together with the config's own version 2 counts as stored consent, so the
        // launcher starts the game and finishes without showing the panel.
        consent().edit().putString("isread", "true").putString("privacy_version", "2").commit();
        privacyactivity launcher = launch();
        waitFor(launcher::isFinishing);
        assertEquals(GameActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, launcher.findViewById(R.id.privacy).getVisibility());

        // A stored "1" no longer matches the config's 2, so the next launch shows the panel again
        // although isread stays "true", and starts nothing.
        consent().edit().putString("privacy_version", "1").commit();
        privacyactivity again = showConsent();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void acceptOnConsentScreenStoresConsentAndStartsGame() {
        privacyactivity launcher = showConsent();
        TextView link = launcher.findViewById(R.id.privacylink);
        // The text must match exactly, four trailing spaces included; the two bracketed titles are
        // the names clickLink looks for.
        assertEquals("我已阅读并同意《用户协议》和《隐私政策》    ", link.getText().toString());

        // button1 accepts: it writes isread, starts GameActivity and finishes the launcher.
        launcher.findViewById(R.id.button1).performClick();
        assertEquals("true", consent().getString("isread", null));
        assertEquals(GameActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void linksOpenTheirPagesAndCloseHidesThem() {
        privacyactivity launcher = showConsent();
        WebView web = launcher.findViewById(R.id.webview);
        View close = launcher.findViewById(R.id.clostbutton);

        clickLink(launcher, "用户协议");
        // Only the part up to "_t=" is compared, which leaves the _t value unchecked; 用户协议 opens
        // the config's notice page and 隐私政策 its privacy page.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.getServerListUrl() + "notice.html?_t="));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.GONE, close.getVisibility());

        clickLink(launcher, "隐私政策");
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.getServerListUrl() + "privacy.html?_t="));
    }

    /** Clicks the dialog's retry with the config folder at the URL; returns the dialog that follows. */
    private static AlertDialog retryWith(AlertDialog dialog, String serverList) {
        // The launcher takes the config folder from this system property when it retries. The
        // property is changed only around the click and the wait, and the finally block puts it
        // back even when the wait fails.
        String saved = System.getProperty("sgqyz.serverlist");
        System.setProperty("sgqyz.serverlist", serverList);
        try {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Each retry replaces the dialog, so the wait checks identity against the clicked one
            // rather than looking for any dialog.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        } finally {
            System.setProperty("sgqyz.serverlist", saved);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void noNetworkOrAnAnswerOtherThan200OffersRetry() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the 网络错误 dialog already exists when launch() returns, so it is
        // read without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        privacyactivity launcher = launch();
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络错误", shadowOf(offline).getTitle().toString());

        shadowOf(cm).setActiveNetworkInfo(network);
        // GameServer answers any path under /missing/ with 404, and that status also leads to the
        // 网络链接失败 dialog.
        AlertDialog notFound = retryWith(offline, server.getServerListUrl().replace("/serverlist/", "/missing/"));
        assertEquals("网络链接失败", shadowOf(notFound).getTitle().toString());

        // A request that fails outright, here a refused connection, offers the same retry.
        AlertDialog failed = retryWith(notFound, "http://127.0.0.1:" + closedPort() + "/serverlist/");
        assertEquals("网络链接失败", shadowOf(failed).getTitle().toString());

        // This retry runs with the property at its old value, reaches the server and brings up the
        // consent panel.
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> launcher.findViewById(R.id.privacy).getVisibility() == View.VISIBLE);
    }

    @Test
    public void backStepsBackInPageThenHidesItThenAsksForASecondPress() {
        privacyactivity launcher = showConsent();
        WebView web = launcher.findViewById(R.id.webview);
        clickLink(launcher, "用户协议");
        // Reporting page history makes the first back press go back inside the page instead of
        // hiding it.
        shadowOf(web).setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // While the page is open, back returns true twice: first it calls goBack, then, with no
        // history left, it hides the page and the close button.
        assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.clostbutton).getVisibility());

        // The first press on the screen asks for a second; that one would end the process.
        assertFalse(launcher.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // The toast text comes from the base module's back_exit string, and this press does not
        // finish the launcher.
        assertEquals(app.getString(com.kx.sgqyz.base.R.string.back_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(launcher.isFinishing());
    }
}
