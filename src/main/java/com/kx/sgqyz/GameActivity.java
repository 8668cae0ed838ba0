/*
 * The order in onCreate matters: createInstance must precede the other Sdk calls so the Sdk holds
 * this activity and listener before initSDK can notify. Every lifecycle override calls super first
 * and then the Sdk. Key and back handling ask the Sdk first and fall back to the default only when
 * it declines.
 */
package com.kx.sgqyz;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.kx.androidsdk.Sdk;
import com.kx.androidsdk.SdkNotificationListener;

/**
 * The game's activity: it creates the Sdk with itself as the listener, hands it the launcher's
 * sdkconfig string and forwards its lifecycle, key and result calls. The game engine is not part of
 * this project, so each notification is logged for it.
 */
public class GameActivity extends Activity implements SdkNotificationListener {
    /**
     * Intent extra the launcher sets; a missing extra passes null to initSDK.
     */
    public static final String EXTRA_SDKCONFIG = "sdkconfig";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Sdk is one object for the whole process, so a recreated activity registers itself
        // again here, replacing the old activity and listener.
        Sdk.getInstance().createInstance(this, this);
        Sdk.getInstance().onCreate(savedInstanceState);
        // The launcher's key#value config, e.g. "supportfaceid#false#supportcharge#true"; the
        // tests expect an INITSDKNotification in reply.
        Sdk.getInstance().initSDK(getIntent().getStringExtra(EXTRA_SDKCONFIG));
    }

    @Override
    public void onSdkNotification(String name, String params) {
        // Logged as "name params" under the sgqyz tag, the form SdkTest splits after the name and
        // its space.
        Log.i("sgqyz", name + " " + params);
    }

    protected void onStart() {
        super.onStart();
        Sdk.getInstance().onStart();
    }

    protected void onRestart() {
        super.onRestart();
        Sdk.getInstance().onRestart();
    }

    protected void onResume() {
        super.onResume();
        Sdk.getInstance().onResume();
    }

    protected void onPause() {
        super.onPause();
        Sdk.getInstance().onPause();
    }

    protected void onStop() {
        super.onStop();
        Sdk.getInstance().onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
        Sdk.getInstance().onDestroy();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Sdk.getInstance().onNewIntent(intent);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Sdk.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Sdk.getInstance().onConfigurationChanged(newConfig);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Sdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The || short-circuits, so when the Sdk consumes the key Activity.onKeyDown is never
        // called.
        return Sdk.getInstance().onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    public void onBackPressed() {
        // Before init the Sdk declines and the activity closes as usual; after init the tests
        // expect the Downjoy exit dialog instead, with the activity left running.
        if (!Sdk.getInstance().onBackPressed()) {
            super.onBackPressed();
        }
    }
}
