// The start of the example app: Robolectric stands in for the Android host and launches
// gpUnityPlayerActivity; this class plays the Unity game's scripts, runs the main looper until
// start-up has ended, and prints the Unity messages and what is on the screen.
// Run: mvn -q test -Dtest=GearpackStart -Dsurefire.failIfNoSpecifiedTests=false
// (the app comes from the folder named by -Dgearpack.server, example/apps by default).
package com.ralvevia.gearpack.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvevia.gearpack.gearViewController;
import com.ralvevia.gearpack.gearpackEngine;
import com.ralvevia.gearpack.plugins.gearpackPlugin;
import com.ralvevia.gearpack.plugins.gpUnityPlayerActivity;
import com.ralvevia.gearpack.ui.gpView;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
public class GearpackStart {

    @Test
    public void start() throws Exception {
        // The shadow media player plays only the sources it is told of, so each sound the app
        // opens is looked up by sound() to get its length.
        ShadowMediaPlayer.setMediaInfoProvider(GearpackStart::sound);
        gpUnityPlayerActivity activity = Robolectric.buildActivity(gpUnityPlayerActivity.class).setup().get();

        // Unity's script: its own splash (a drawable of the game), start gearpack, and start the game when told to.
        activity.setDefaultSplash("example_splash");
        activity.initGearpack();
        // Up to 1200 rounds of 100 ms of looper time, so at most 120 seconds, stopping as soon as
        // OnGearpackIsReady has arrived.
        for (int i = 0; i < 1200 && !received("OnGearpackIsReady"); i++) {
            run(100);
        }
        // Two more seconds after the wait, so messages that follow readiness, such as
        // OnGearpackStartGame, have time to come.
        run(2000);
        if (received("OnGearpackStartGame")) {
            // Started only when gearpack asks for it, as Unity's script would do.
            gearpackPlugin.gameStarted();
            run(1000);
        }

        System.out.println("Unity received:");
        // Each message is object, method and argument, printed as object.method("argument").
        for (String[] m : UnityPlayer.sentMessages) {
            System.out.println("  " + m[0] + "." + m[1] + "(\"" + m[2] + "\")");
        }
        gearViewController ui = gearpackEngine.getInstance().currentUI();
        System.out.println("On screen: " + (ui == null ? "no page" : ui.getPageId()));
        print(activity.findViewById(android.R.id.content), "  ", false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage());
        }
        // Asserted last, so the report above prints even when start-up did not finish.
        assertTrue("start-up did not reach OnGearpackIsReady", received("OnGearpackIsReady"));
    }

    /**
     * The host's part for the media player, whose shadow plays only the sources it is told of: a sound file the app
     * holds (unzipped into the files folder), with the length its header gives (WAV, AIFF, AU).
     */
    public static ShadowMediaPlayer.MediaInfo sound(DataSource source) {
        try (Stream<Path> files = Files.walk(RuntimeEnvironment.getApplication().getFilesDir().toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // A file matches when the data source built from its path equals the one being
                // played.
                if (DataSource.toDataSource(p.toString()).equals(source)) {
                    AudioFileFormat f = AudioSystem.getAudioFileFormat(p.toFile());
                    // Length in milliseconds is frames * 1000 / frame rate: 88200 frames at 44100
                    // Hz give 2000 ms. The frame length is a long, so the product does not
                    // overflow an int.
                    return new ShadowMediaPlayer.MediaInfo((int) (f.getFrameLength() * 1000 / f.getFormat().getFrameRate()), 0);
                }
            }
        } catch (Exception e) {
            // not a sound file Java reads: not announced
        }
        // Null when no file matches or none can be read, so the source is not announced.
        return null;
    }

    /** Runs the main looper for that much of its time, giving background tasks a moment too. */
    private static void run(long millis) throws InterruptedException {
        // Steps of 50 ms, so a time that is not a multiple of 50 is rounded up: 120 runs 150.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Looper time is simulated; this short real sleep lets background threads work between
            // steps.
            Thread.sleep(2);
        }
    }

    private static boolean received(String method) {
        // The scan holds the list's lock and matches by method name alone, whatever the object.
        synchronized (UnityPlayer.sentMessages) {
            for (String[] m : UnityPlayer.sentMessages) {
                if (m[1].equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The visible views: gears with their type, id, place, size and text; outside gears, plain images and texts. */
    private static void print(View v, String indent, boolean inGear) throws Exception {
        // An invisible view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = null;
        if (v instanceof gpView) {
            gpView g = (gpView) v;
            JSONObject p = new JSONObject(g.getProperties());
            TextView text = text(v);
            // Locale.US fixes how the numbers are formatted; %.0f prints whole pixels.
            line = String.format(Locale.US, "%s %s at (%.0f,%.0f) %.0fx%.0f%s%s", p.optString("type"), g.gpGetId(),
                    g.gpGetX(), g.gpGetY(), g.gpGetWidth(), g.gpGetHeight(),
                    p.optString("imagefile").isEmpty() ? "" : " image " + p.optString("imagefile"),
                    text == null || text.getText().length() == 0 ? "" : " \"" + text.getText() + "\"");
            // Below a gear, images and texts are parts of it and are not printed on their own.
            inGear = true;
        } else if (!inGear && v instanceof ImageView) {
            line = "image " + v.getWidth() + "x" + v.getHeight();
        } else if (!inGear && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line = "text \"" + ((TextView) v).getText() + "\"";
        }
        if (line != null) {
            System.out.println(indent + line);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Children are indented one more step only under a view that printed a line.
                print(((ViewGroup) v).getChildAt(i), line == null ? indent : indent + "  ", inGear);
            }
        }
    }

    /** A gear's own text view, not one of a nested gear. */
    private static TextView text(View v) {
        if (v instanceof TextView) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = ((ViewGroup) v).getChildAt(i);
                // The search is depth-first and stops at nested gears, whose text belongs to them.
                TextView t = c instanceof gpView ? null : text(c);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
