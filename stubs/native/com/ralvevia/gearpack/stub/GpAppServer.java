// Stand-in for the app's gearpack server (not served here): a small working replacement reached
// in-process by the stand-in's RestAPI calls. It serves a folder of apps, one folder per app id.
package com.ralvevia.gearpack.stub;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * System properties: gearpack.server = the apps folder (default example/apps); gearpack.server.data
 * = where users and their data are written (default target/gearpack-server).
 * An app folder holds config.json (the "message" of the config answer), the splash and loading
 * images under the names the config gives (config.splash / config.loading, default ds.png and
 * ls.png), and the folders d/ (default files) and p/ (package), zipped when asked.
 * Answers are JSON texts; an app id without a folder gets status -99.
 */
@DoNotInstrument
final class GpAppServer {
    private static final SecureRandom random = new SecureRandom();

    private GpAppServer() {
    }

    static File apps() {
        return new File(System.getProperty("gearpack.server", "example/apps"));
    }

    private static File data(String appId) {
        return new File(System.getProperty("gearpack.server.data", "target/gearpack-server"), appId);
    }

    private static File app(String appId) {
        File f = new File(apps(), appId == null ? "" : appId);
        return appId != null && !appId.isEmpty() && new File(f, "config.json").isFile() ? f : null;
    }

    private static String answer(int status, Object message) {
        try {
            return new JSONObject().put("status", status).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String unknownApp(String appId) {
        try {
            return answer(-99, new JSONObject().put("error", "Unknown app id: " + appId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String config(String appId) {
        File app = app(appId);
        if (app == null) {
            return unknownApp(appId);
        }
        try {
            JSONObject message = new JSONObject(read(new File(app, "config.json")));
            return new JSONObject().put("status", "0").put("message", message).toString();
        } catch (JSONException e) {
            return answer(-1, "config.json: " + e.getMessage());
        }
    }

    /** A file of the app's folder, or null. */
    static byte[] file(String appId, String name) {
        File app = app(appId);
        File f = app == null || name == null ? null : new File(app, name);
        try {
            return f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The app's folder d/ or p/ as a zip (an empty zip when the folder is missing), or null for an unknown app. */
    static byte[] zip(String appId, String folder) {
        File app = app(appId);
        if (app == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            add(z, new File(app, folder), "");
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    private static void add(ZipOutputStream z, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                add(z, f, prefix + f.getName() + "/");
            } else {
                z.putNextEntry(new ZipEntry(prefix + f.getName()));
                z.write(Files.readAllBytes(f.toPath()));
                z.closeEntry();
            }
        }
    }

    /** A new user: the next number as its id, and a random 15-digit public id. */
    static synchronized String createUser(String appId, String os, String device) {
        if (app(appId) == null) {
            return unknownApp(appId);
        }
        File users = new File(data(appId), "users");
        users.mkdirs();
        String[] existing = users.list();
        String userId = String.valueOf((existing == null ? 0 : existing.length) + 1);
        String publicId = String.valueOf(100000000000000L + (long) (random.nextDouble() * 900000000000000L));
        try {
            JSONObject user = new JSONObject().put("user_id", userId).put("public_id", publicId)
                    .put("os", os).put("device", device).put("data", new JSONObject());
            write(new File(users, userId + ".json"), user.toString());
            return answer(0, new JSONObject().put("user_id", userId).put("public_id", publicId));
        } catch (JSONException | IOException e) {
            return answer(-1, "cannot create user: " + e.getMessage());
        }
    }

    private static JSONObject user(String appId, String userId) {
        File f = new File(data(appId), "users/" + userId + ".json");
        try {
            return userId != null && f.isFile() ? new JSONObject(read(f)) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    static synchronized String getUser(String appId, String userId) {
        if (app(appId) == null) {
            return unknownApp(appId);
        }
        JSONObject user = user(appId, userId);
        if (user == null) {
            return answer(-1, "unknown user: " + userId);
        }
        try {
            return answer(0, new JSONObject().put("user_id", user.getString("user_id")).put("public_id", user.getString("public_id")));
        } catch (JSONException e) {
            return answer(-1, e.getMessage());
        }
    }

    static synchronized String getUserData(String appId, String userId) {
        if (app(appId) == null) {
            return unknownApp(appId);
        }
        JSONObject user = user(appId, userId);
        return user == null ? answer(-1, "unknown user: " + userId) : answer(0, user.optJSONObject("data"));
    }

    static synchronized String updateUserData(String appId, String userId, String data) {
        if (app(appId) == null) {
            return unknownApp(appId);
        }
        JSONObject user = user(appId, userId);
        if (user == null) {
            return answer(-1, "unknown user: " + userId);
        }
        try {
            user.put("data", new JSONObject(data == null ? "{}" : data));
            write(new File(data(appId), "users/" + userId + ".json"), user.toString());
            return answer(0, new JSONObject());
        } catch (JSONException | IOException e) {
            return answer(-1, "cannot store user data: " + e.getMessage());
        }
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static void write(File f, String s) throws IOException {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }
}
