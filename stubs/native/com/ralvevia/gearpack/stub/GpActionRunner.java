// Stand-in for the action runner of the native gearpack library (not in the repository): runs a
// gear's action one command at a time through gearpackEngine.gearObjCCommandCallback.
package com.ralvevia.gearpack.stub;

import android.os.Handler;
import android.os.Looper;

import com.ralvevia.gearpack.gearpackEngine;
import com.ralvevia.gearpack.gpEnums;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;

/**
 * One chain runs at a time: an action started while another runs waits its turn. A command is
 * sent on the main looper; GearCommandCompleted moves on to the next, GearGoToAction continues at
 * another action of the same gear, GearClearAction drops the chain and the waiting ones. A
 * completion or jump that arrives while no command waits is ignored.
 */
@DoNotInstrument
final class GpActionRunner {
    private static final class Chain {
        final String path;
        List<String[]> commands;

        Chain(String path, List<String[]> commands) {
            this.path = path;
            this.commands = commands;
        }
    }

    static gearpackEngine engine;
    private static Chain chain;
    private static final ArrayDeque<Chain> queue = new ArrayDeque<>();
    private static int current;
    private static boolean waiting;
    private static boolean running;
    /** Raised by clear(), so commands already posted for a dropped chain are not sent. */
    private static int generation;

    static synchronized void reset() {
        engine = null;
        clear();
    }

    static synchronized void start(String path, String action) {
        List<String[]> commands = GpConfig.action(path, action);
        if (commands != null) {
            begin(new Chain(path, commands));
        }
    }

    /** GearExecuteCommand: {"name": command name, "parameters": {...}} as a chain of one. */
    static synchronized void execute(String json) {
        try {
            JSONObject o = new JSONObject(json);
            JSONObject p = o.optJSONObject("parameters");
            begin(new Chain("", Collections.singletonList(
                    new String[] {o.getString("name"), p == null ? "{}" : p.toString()})));
        } catch (JSONException | NullPointerException e) {
            System.err.println("gearpack stand-in: cannot execute " + json);
        }
    }

    static synchronized void completed() {
        if (waiting) {
            waiting = false;
            send(current + 1);
        }
    }

    /** Continues at the named action of the running gear; an unknown name continues with the next command. */
    static synchronized boolean goTo(String action) {
        if (!waiting) {
            return false;
        }
        waiting = false;
        List<String[]> commands = GpConfig.action(chain.path, action);
        if (commands == null) {
            send(current + 1);
            return false;
        }
        chain.commands = commands;
        send(0);
        return true;
    }

    static synchronized void clear() {
        generation++;
        chain = null;
        queue.clear();
        waiting = false;
        running = false;
    }

    static synchronized boolean isRunning() {
        return running;
    }

    static synchronized void setRunning(boolean value) {
        running = value;
    }

    private static void begin(Chain c) {
        if (chain != null) {
            queue.add(c);
            return;
        }
        chain = c;
        running = true;
        send(0);
    }

    /** Posts command i of the chain; past the end, the chain ends and a waiting one begins. */
    private static void send(final int i) {
        if (i >= chain.commands.size()) {
            chain = null;
            running = false;
            if (!queue.isEmpty()) {
                begin(queue.poll());
            }
            return;
        }
        final int gen = generation;
        final Chain c = chain;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String[] command;
                gearpackEngine target;
                synchronized (GpActionRunner.class) {
                    if (gen != generation || chain != c) {
                        return;
                    }
                    command = c.commands.get(i);
                    int id = commandId(command[0]);
                    if (id < 0 || engine == null) {
                        System.err.println("gearpack stand-in: unknown command " + command[0] + ", skipped");
                        current = i;
                        waiting = true;
                        completed();
                        return;
                    }
                    current = i;
                    waiting = true;
                    target = engine;
                    command = new String[] {String.valueOf(id), command[1]};
                }
                try {
                    target.gearObjCCommandCallback(Integer.parseInt(command[0]), command[1]);
                } catch (RuntimeException e) {
                    // as a native caller would: the exception is reported and cleared
                    e.printStackTrace();
                }
            }
        });
    }

    /** "show_ui" → UI_SHOW: the command's name lower-cased, with the verb of UI_SHOW, UI_HIDE, UI_SWITCH and AD_SHOW first. */
    static int commandId(String name) {
        for (gpEnums.GearCommand c : gpEnums.GearCommand.values()) {
            String[] words = c.name().toLowerCase().split("_");
            boolean verbLast = c.name().matches("(UI|AD)_(SHOW|HIDE|SWITCH)");
            String word = verbLast ? words[1] + "_" + words[0] : c.name().toLowerCase();
            if (c != gpEnums.GearCommand.COUNT && (word.equals(name) || c.name().toLowerCase().equals(name))) {
                return c.ordinal();
            }
        }
        return -1;
    }
}
