/*
 * Builds whichever activity the manifest's launch intent names and passes it that intent.
 * AppHarness.server() runs first so that the config request has a server to reach. The run then
 * waits for the consent panel and prints the link text and both button labels, each cast to
 * TextView.
 */
package com.kx.sgqyz;

import static com.kx.androidsdk.AppHarness.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.kx.androidsdk.AppHarness;
import com.kx.sgqyz.sharelibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric with the game-server stand-in and prints what the screen shows.
 * Not part of the test suite: run it with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHarness.server();
        Application app = RuntimeEnvironment.getApplication();
        Intent home = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Looking the class up by name from the intent makes the run follow whatever activity the
        // manifest marks as launcher, rather than a class fixed here.
        Activity launcher = Robolectric.buildActivity(Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home).setup().get();
        waitFor(() -> launcher.findViewById(R.id.privacy).getVisibility() == View.VISIBLE);
        for (int id : new int[]{R.id.privacylink, R.id.button1, R.id.button2}) {
            System.out.println("screen: " + ((TextView) launcher.findViewById(id)).getText());
        }
    }
}
