package com.ralvevia.gearpack;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ralvevia.gearpack.example.GearpackStart;
import com.ralvevia.gearpack.plugins.gpUnityPlayerActivity;
import com.ralvevia.gearpack.ui.gpView;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * One run of the program as the host joins it: Robolectric launches gpUnityPlayerActivity, the test plays Unity's
 * part (initGearpack, then the plugin API), and the main looper runs until what the test waits for has happened.
 */
public class GearpackRun {
    /**
     * Used when the property is unset. reset() restores it so an app() copy never reaches the next
     * test.
     */
    private static final String EXAMPLE = System.getProperty("gearpack.server", "example/apps");

    public ActivityController<gpUnityPlayerActivity> controller;
    public gpUnityPlayerActivity activity;

    /** Serves the example app, or the apps folder given by app(). */
    public static GearpackRun start(boolean online) {
        setOnline(online);
        // Cleared first so messages() and methods() see only this run.
        UnityPlayer.sentMessages.clear();
        // The host's part for the media player, as the start does it.
        ShadowMediaPlayer.setMediaInfoProvider(GearpackStart::sound);
        GearpackRun r = new GearpackRun();
        r.controller = Robolectric.buildActivity(gpUnityPlayerActivity.class).setup();
        r.activity = r.controller.get();
        // This is Unity's call, made after the activity is set up. start() does not check that
        // ready arrived; the tests' asserts do.
        r.activity.initGearpack();
        r.runUntil("OnGearpackIsReady", 30000);
        return r;
    }

    public static GearpackRun start() {
        return start(true);
    }

    /** A copy of the example app whose config.json is changed by edit; the server then serves the copy. */
    public static void app(ConfigEdit edit) throws Exception {
        // Each call makes a new temporary folder.
        Path apps = Files.createTempDirectory("gearpack-apps");
        Path from = new File(EXAMPLE).toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields a folder before its contents, so each folder exists before its
            // files are copied. The root relativizes to "" and maps to apps itself.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = apps.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        File config = apps.resolve("gpexample/config.json").toFile();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(config.toPath()), "UTF-8"));
        edit.edit(json);
        Files.write(config.toPath(), json.toString().getBytes("UTF-8"));
        // From here on the run serves the copy, until reset().
        System.setProperty("gearpack.server", apps.toString());
    }

    /** A copy of the example app (the copy app() made, if any) whose UI file has from replaced by to. */
    public static void ui(String file, String from, String to) throws Exception {
        // A copy is made only while the original is served, so several ui() edits, and an earlier
        // app(), all land on one copy.
        if (System.getProperty("gearpack.server", EXAMPLE).equals(EXAMPLE)) {
            app(c -> { });
        }
        Path path = new File(System.getProperty("gearpack.server"), "gpexample/p/" + file).toPath();
        String xml = new String(Files.readAllBytes(path), "UTF-8");
        // Throws when the text is absent, so an edit that no longer matches the XML fails the test
        // instead of doing nothing.
        if (!xml.contains(from)) {
            throw new IllegalArgumentException(from);
        }
        // Replaces every occurrence, not just the first.
        Files.write(path, xml.replace(from, to).getBytes("UTF-8"));
    }

    public interface ConfigEdit {
        void edit(JSONObject config) throws Exception;
    }

    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online is a connected Wi-Fi network; offline is the same network disconnected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online));
    }

    /** Runs the main looper for that much of its time, giving the background tasks a moment too. */
    public void run(long millis) {
        // Advances looper time in 50 ms steps, rounding up: 1500 gives 30 steps and 120 gives 3. 0
        // or less runs nothing.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // Looper time is simulated, so this short real sleep is what lets background
                // threads progress.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public boolean runUntil(String unityMethod, long millis) {
        // Checks every 100 ms, then runs 500 ms more so work that follows the message settles. It
        // returns whether the message came.
        for (long t = 0; t < millis && !received(unityMethod); t += 100) {
            run(100);
        }
        run(500);
        return received(unityMethod);
    }

    /** The messages Unity received for that method, in order. */
    public static List<String> messages(String unityMethod) {
        List<String> found = new ArrayList<>();
        // Reads under the list's lock, as other threads add to it. Entry [1] is the method and [2]
        // the payload.
        synchronized (UnityPlayer.sentMessages) {
            for (String[] m : UnityPlayer.sentMessages) {
                if (m[1].equals(unityMethod)) {
                    found.add(m[2]);
                }
            }
        }
        return found;
    }

    /** The methods Unity was sent, in order. */
    public static List<String> methods() {
        List<String> found = new ArrayList<>();
        synchronized (UnityPlayer.sentMessages) {
            for (String[] m : UnityPlayer.sentMessages) {
                found.add(m[1]);
            }
        }
        return found;
    }

    public static boolean received(String unityMethod) {
        return !messages(unityMethod).isEmpty();
    }

    public gearViewController ui() {
        return gearpackEngine.getInstance().currentUI();
    }

    /** The shown gear with that id, or null. */
    public gpView gear(String id) {
        return find(activity.findViewById(android.R.id.content), id);
    }

    private static gpView find(View v, String id) {
        // A hidden view hides its whole subtree, so a gear that is not shown gives null.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof gpView && id.equals(((gpView) v).gpGetId())) {
            return (gpView) v;
        }
        if (v instanceof ViewGroup) {
            // Children are searched from last to first, so the topmost one wins. A popup's gear is
            // found before a page gear with the same id.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                gpView g = find(((ViewGroup) v).getChildAt(i), id);
                if (g != null) {
                    return g;
                }
            }
        }
        return null;
    }

    /** Taps the button gear with that id and lets its action run. */
    public void tap(String id) {
        // Throws a NullPointerException when no shown gear has that id.
        gear(id).getNativeView().performClick();
        run(1500);
    }

    /** Runs one command as a web page or the engine hands it to the native action runner. */
    public void command(String name, String parameters) throws Exception {
        gpJNIInterface.GearExecuteCommand(new JSONObject().put("name", name).put("parameters", new JSONObject(parameters)).toString());
        run(1500);
    }

    public static String var(String name) {
        return gpJNIInterface.ConfigGetVariable(name);
    }

    /** Ends the activity as Android would, and leaves a fresh engine and Unity for the next run. */
    public void stop() throws Exception {
        try {
            // reset() runs even when tearing down the activity throws.
            controller.pause().stop().destroy();
        } finally {
            reset();
        }
    }

    private static void reset() throws Exception {
        // Swaps the private singleton for a new engine so no state carries into the next test.
        Field singleton = gearpackEngine.class.getDeclaredField("_singleton");
        singleton.setAccessible(true);
        singleton.set(null, new gearpackEngine());
        UnityPlayer.sentMessages.clear();
        System.setProperty("gearpack.server", EXAMPLE);
    }
}
