/*
 * Runs the app once through AppDriver and prints where it ends up. The launch intent comes from
 * the optional launch.uri property. The output lists, in order, the simple names of every activity
 * started, then either the last open screen with its visible texts or a note that no screen is
 * left open.
 */
package com.pellavo.mobile;

import android.app.Activity;

import com.pellavo.mobile.support.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start, run by the README's start command (mvn test -Dtest=LaunchApp): launches the
 * launcher activity (or the deep link in -Dlaunch.uri) and prints the screen it ends on.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        AppDriver driver = new AppDriver();
        // start returns null when every activity has finished, and the branch below reports that
        // case instead of a screen.
        Activity screen = driver.start(driver.launchIntent(System.getProperty("launch.uri")));
        StringBuilder out = new StringBuilder("\n==== screens started:");
        for (Activity activity : driver.started()) {
            out.append(' ').append(activity.getClass().getSimpleName());
        }
        if (screen == null) {
            out.append("\n==== every activity finished: no screen is left open");
        } else {
            out.append("\n==== screen: ").append(screen.getClass().getName());
            for (String text : AppDriver.texts(screen)) {
                out.append("\n  | ").append(text);
            }
        }
        System.out.println(out.append("\n"));
    }
}
