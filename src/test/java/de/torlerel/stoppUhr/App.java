/*
 * Static helpers that run the app under Robolectric as a user would. zustand writes the private
 * state file and sets StoppUhrActivity.state to 'N'; starte then launches the manifest's launcher
 * activity, whose setup reads that file. So a test calls zustand before starte, never after. neu
 * combines both for a stopped, empty watch. waehle, folge and gewaehlt carry a test through menus,
 * follow activities and unwrap chooser intents. idle moves the paused main looper forward.
 */
package de.torlerel.stoppUhr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Starts the app as its users do and leads it from screen to screen. */
final class App {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The state file a fresh process would find; static fields are read from it again. */
    static void zustand(int version, int view, String text, char state, long tsStart, long tsEnde,
                        long tsLastLap) throws IOException {
        // Layout written in order: version byte, view int, UTF text, state char, six longs, a
        // final int; reading depends on this exact order.
        try (DataOutputStream out = new DataOutputStream(
                context().openFileOutput(StoppUhrActivity.FILENAME, Context.MODE_PRIVATE))) {
            out.writeByte(version);
            out.writeInt(view);
            out.writeUTF(text);
            out.writeChar(state);
            // tsStart, tsEnde, three zero slots these tests never set, then tsLastLap.
            for (long ts : new long[] {tsStart, tsEnde, 0, 0, 0, tsLastLap}) {
                out.writeLong(ts);
            }
            out.writeInt(0);
        }
        // 'N' marks the static fields as not loaded, so the next start reads them from the file
        // instead of keeping this test's values.
        StoppUhrActivity.state = 'N';
    }

    /** The launcher activity of the manifest, started by its launch intent. */
    @SuppressWarnings("unchecked")
    static ActivityController<StoppUhrActivity> starte() throws ClassNotFoundException {
        // getLaunchIntentForPackage returns null when the manifest has no launcher, and the next
        // line would then throw.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<StoppUhrActivity> launcher =
                (Class<StoppUhrActivity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and makes the window visible.
        ActivityController<StoppUhrActivity> app = Robolectric.buildActivity(launcher, launch).setup();
        // Runs the main-looper tasks that are due now, so the screen is settled before the test
        // looks at it.
        idle(0);
        return app;
    }

    /** A stopped watch with no results in view 1, then the launcher activity. */
    static StoppUhrActivity neu() throws Exception {
        // AsyncTask work runs on the calling thread, so no extra idling is needed before checking
        // the list.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the result list loads at once
        // Version 5, view 1, no text, state 'S', all timestamps zero.
        zustand(5, 1, "", 'S', 0, 0, 0);
        return starte().get();
    }

    /** A saved result file as ZeitSpeicher writes it: UTF-16. */
    static String ergebnis(File datei) throws IOException {
        // The UTF_16 charset reads the byte order mark to pick the byte order.
        return new String(Files.readAllBytes(datei.toPath()), StandardCharsets.UTF_16);
    }

    static void waehle(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** The activity that the last step started, built from its intent. */
    static <T extends Activity> ActivityController<T> folge(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
        idle(0);
        return c;
    }

    /** The intent wrapped by the chooser that the last step started. */
    static Intent gewaehlt(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        // A chooser from Intent.createChooser carries the real target intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static void idle(long ms) {
        // Advances the fake clock by ms and runs every task due by then; with 0 only tasks already
        // due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
