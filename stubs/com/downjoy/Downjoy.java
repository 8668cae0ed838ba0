// Stand-in for the Downjoy SDK, a sign-in and billing service that no registry serves. It shows no
// dialog and reaches no server: each call is logged (tag "Downjoy") with its arguments; login,
// payment and the exit dialog answer at once with what a test's or a run's own call set through
// answerLogin, answerPayment and answerExit, and by default with "no": login cancelled, payment
// unpaid, exit not confirmed.
package com.downjoy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class Downjoy {
    public static final int CODE_OK = 2000;
    public static final int CODE_CANCEL = 2002;
    private static final Downjoy INSTANCE = new Downjoy();
    private static int loginCode = CODE_CANCEL;
    private static LoginInfo loginInfo = null;
    private static int paymentCode = CODE_CANCEL;
    private static int exitCode = CODE_CANCEL;
    private LogoutListener logoutListener;

    public static Downjoy getInstance() {
        return INSTANCE;
    }

    /** The next logins answer with this code and LoginInfo. */
    public static void answerLogin(int code, LoginInfo info) {
        loginCode = code;
        loginInfo = info;
    }

    /** The next payments answer with this code. */
    public static void answerPayment(int code) {
        paymentCode = code;
    }

    /** The next exit dialogs answer with this code. */
    public static void answerExit(int code) {
        exitCode = code;
    }

    private static void log(String method, Object... args) {
        Log.i("Downjoy", method + Arrays.toString(args));
    }

    public void showDownjoyIconAfterLogined(boolean show) {
        log("showDownjoyIconAfterLogined", show);
    }

    public void setInitLocation(int location) {
        log("setInitLocation", location);
    }

    public void setLogoutListener(LogoutListener listener) {
        log("setLogoutListener", listener);
        logoutListener = listener;
    }

    public void openLoginDialog(Activity activity, CallbackListener<LoginInfo> listener) {
        log("openLoginDialog", activity);
        listener.callback(loginCode, loginInfo);
    }

    public void openPaymentDialog(Activity activity, float money, String productId, String productName,
                                  String userDefined, String orderNo, String ext, String zoneId, String zoneName,
                                  String roleId, String roleName, String sign, CallbackListener<String> listener) {
        log("openPaymentDialog", activity, money, productId, productName, userDefined, orderNo, ext, zoneId,
                zoneName, roleId, roleName, sign);
        listener.callback(paymentCode, orderNo);
    }

    public void openExitDialog(Activity activity, CallbackListener<String> listener) {
        log("openExitDialog", activity);
        listener.callback(exitCode, null);
    }

    public void logout(Context context) {
        log("logout", context);
        logoutListener.onLogoutSuccess();
    }

    public void submitGameRoleData(String zoneId, String zoneName, String roleId, String roleName,
                                   long roleCreateTime, long roleLevelMTime, String roleLevel, int type,
                                   ResultListener listener) {
        log("submitGameRoleData", zoneId, zoneName, roleId, roleName, roleCreateTime, roleLevelMTime, roleLevel, type);
        listener.onResult(type);
    }

    public void onCreate(Activity activity) {
        log("onCreate", activity);
    }

    public void onStart(Activity activity) {
        log("onStart", activity);
    }

    public void onRestart(Activity activity) {
        log("onRestart", activity);
    }

    public void resume(Activity activity) {
        log("resume", activity);
    }

    public void pause() {
        log("pause");
    }

    public void onStop(Activity activity) {
        log("onStop", activity);
    }

    public void destroy() {
        log("destroy");
    }

    public void onNewIntent(Activity activity, Intent intent) {
        log("onNewIntent", activity, intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        log("onActivityResult", activity, requestCode, resultCode, data);
    }
}
