/*
 * Runs from a plain main, which hands the class to JUnit so the Robolectric runner still applies;
 * any failure traces are printed and set the exit code. The test sends the file's lines in order.
 * After each line it answers every activity started for a result, prints the other started
 * intents, then lets 3 s of main-looper time pass.
 */
package dorrelix.com;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import dorrelix.com.activity.brainpower;

/**
 * The app's start under Robolectric, its host here: mvn -q test-compile exec:exec -Dmessages=FILE. Creates and resumes
 * brainpower, then hands each line of FILE to the "czb" bridge as a message from the game, 3 s apart. It plays the
 * system's part: a permission request is answered, granted, and an app started for a result answers RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The extras that a platform permission request carries for the names asked; answering with
     * names and grants lets the activity's permission callback see them as granted.
     */
    private static final String PERMISSIONS = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String GRANTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    public static void main(String[] args) {
        // runClasses honours @RunWith, so the activity runs under Robolectric even though main is
        // an ordinary entry point.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when the test passed, so a calling script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        brainpower activity = Robolectric.buildActivity(brainpower.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Every line is sent unchanged, empty ones included.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            System.out.println("from game czb: " + line);
            EgretGameEngine.current.fromGame("czb", line);
            // Repeats until none is left, because answering one request can start another, such as
            // a share after its permission request.
            for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
                Intent answer = new Intent();
                String[] asked = started.intent.getStringArrayExtra(PERMISSIONS);
                if (asked != null) {
                    // an array of zeros: PERMISSION_GRANTED for each
                    answer.putExtra(PERMISSIONS, asked).putExtra(GRANTS, new int[asked.length]);
                }
                // Non-permission requests are answered RESULT_OK with an empty Intent.
                shadow.receiveResult(started.intent, Activity.RESULT_OK, answer);
            }
            for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
                // toUri(0) prints the intent's action, data and extras on one line.
                System.out.println("started: " + intent.toUri(0));
            }
            // Lets due timed tasks, such as a delayed hide or a heartbeat, run before the next
            // line is sent.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
    }
}
