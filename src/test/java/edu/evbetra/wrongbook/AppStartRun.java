/*
 * Launches the package's launch intent as a Robolectric activity, then for forty rounds advances
 * the main looper by 250 ms, sleeps 100 ms of real time, and opens whatever activity the current
 * screen has started, so the run follows screens that change by themselves. At the end it prints
 * the class it stopped on and walks that screen's view tree, printing the text of each visible
 * TextView that has any. Nothing is asserted; the printed lines are the result.
 */
package edu.evbetra.wrongbook;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start of the app: launches the manifest's launcher activity under Robolectric,
 * follows the screens it opens by itself, and prints the screen it reaches with its visible texts.
 * Run with: mvn -B -q test -Dtest=AppStartRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartRun {

    @Test
    public void start() throws Exception {
        StandIn.ensureRunning();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = open(launch);
        // Forty rounds bound the follow to about 10 s of looper time and 4 s of real time, and at
        // most forty screen changes are followed.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
            // The real sleep gives work on other threads time to post back to the main looper
            // before the next check.
            Thread.sleep(100);
            // getNextStartedActivity consumes the recorded intent, so each started screen is
            // opened once, and only one per round.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                System.out.println("screen " + screen.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
                screen = open(next);
            }
        }
        // A screen that has called finish is flagged, since it would otherwise look like the final
        // destination.
        System.out.println("Reached: " + screen.getClass().getName() + (screen.isFinishing() ? " (finishing)" : ""));
        print(screen.getWindow().getDecorView(), "  ");
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        // The intent must name an explicit component, and the unchecked cast holds only if that
        // class really is an Activity.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives the lifecycle through resume and visible, so the returned activity has a
        // window for print to walk.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent is passed on unchanged, so the printed texts are flat rather than
                // nested.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
