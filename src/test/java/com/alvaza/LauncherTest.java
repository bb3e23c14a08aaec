/*
 * Launches WelcomeActivity as the home screen would, lets three seconds of main-looper time pass,
 * and checks that exactly one screen, SplashActivity, was started and that its first and fifth
 * buttons carry their string resources.
 */
package com.alvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: the launcher's welcome screen gives way to the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void welcomeLeadsToSplashWithItsButtons() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.alvaza");
        // Pausing and resuming after setup checks that coming back to the welcome screen does not
        // start the splash screen a second time; the second getNextStartedActivity call below must
        // return null.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().pause().resume().get();
        // Runs every main-looper task posted with a delay of up to 3000 ms; the hand-over to
        // SplashActivity is expected inside that window, or next is null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        assertEquals(splash.getString(R.string.button_splash_1), ((Button) splash.findViewById(R.id.button1)).getText().toString());
        assertEquals(splash.getString(R.string.button_splash_5), ((Button) splash.findViewById(R.id.button5)).getText().toString());
    }
}
