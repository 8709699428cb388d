package com.rendania.gow2recomp.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks the project's release feed for its latest release, remembers the answer in the app's
 * preferences, and tells whether that release is newer than the running version and not skipped.
 */
public final class UpdateChecker {
    /** Called on the checking thread when a check ends; ok is false when it failed. */
    public interface Callback {
        void onResult(boolean ok, UpdateInfo info, boolean newer);
    }

    /** The project's repository; only its release pages are ever opened. */
    public static final String REPOSITORY = "example-dev/gears-of-war-2-pc-port";
    public static final String RELEASES_PAGE = "https://github.com/" + REPOSITORY + "/releases/";
    /** A Java system property that replaces the address asked, so runs and tests ask this machine. */
    public static final String URL_PROPERTY = "gow2.update.url";
    private static final String LATEST_RELEASE =
            "https://api.github.com/repos/" + REPOSITORY + "/releases/latest";
    private static final long STALE_AFTER_MILLIS = 24L * 60 * 60 * 1000;
    private static final int TIMEOUT_MILLIS = 10_000;
    private static final String TAG = "UpdateChecker";
    private static final String PREFERENCES = "update_checker";
    private static final String LAST_CHECK = "last_check";
    private static final String LATEST_TAG = "latest_tag";
    private static final String LATEST_URL = "latest_url";
    private static final String SKIPPED_TAG = "skipped_tag";

    private UpdateChecker() {}

    /** Starts a check in the background when the last one is a day old or there was none. */
    public static void refreshIfStale(Context context, String currentVersion) {
        long lastCheck = preferences(context).getLong(LAST_CHECK, 0);
        if (System.currentTimeMillis() - lastCheck >= STALE_AFTER_MILLIS) {
            refreshNow(context, currentVersion, null);
        }
    }

    /** The remembered release when it is newer than {@code currentVersion} and not skipped. */
    public static UpdateInfo pendingUpdate(Context context, String currentVersion) {
        SharedPreferences preferences = preferences(context);
        String tag = preferences.getString(LATEST_TAG, null);
        if (tag == null || tag.equals(preferences.getString(SKIPPED_TAG, null))
                || !isNewer(tag, currentVersion)) {
            return null;
        }
        return new UpdateInfo(tag, preferences.getString(LATEST_URL, null));
    }

    public static void skipVersion(Context context, String tag) {
        preferences(context).edit().putString(SKIPPED_TAG, tag).apply();
    }

    /** Checks now on a background thread, remembers the answer and reports it to the callback. */
    public static void refreshNow(Context context, String currentVersion, Callback callback) {
        SharedPreferences preferences = preferences(context);
        new Thread(() -> {
            UpdateInfo latest = null;
            try {
                latest = fetchLatest();
                preferences.edit()
                        .putLong(LAST_CHECK, System.currentTimeMillis())
                        .putString(LATEST_TAG, latest.tag())
                        .putString(LATEST_URL, latest.downloadUrl())
                        .apply();
                Log.i(TAG, "latest release: " + latest.tag());
            } catch (IOException | JSONException | RuntimeException e) {
                Log.w(TAG, "update check failed: " + e);
            }
            if (callback != null) {
                callback.onResult(latest != null, latest,
                        latest != null && isNewer(latest.tag(), currentVersion));
            }
        }, "gow2-update-check").start();
    }

    private static UpdateInfo fetchLatest() throws IOException, JSONException {
        URL url = new URL(System.getProperty(URL_PROPERTY, LATEST_RELEASE));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    body.append(line).append('\n');
                }
            }
            JSONObject release = new JSONObject(body.toString());
            return new UpdateInfo(release.getString("tag_name"), release.getString("html_url"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Whether {@code tag} names a later version: a leading "v" is ignored and the dot-separated
     * numbers are compared as numbers, a missing one counting as 0, so "v0.4.10" is newer than
     * "0.4.9" and "v0.5" is not newer than "0.5.0".
     */
    static boolean isNewer(String tag, String currentVersion) {
        String[] candidate = numbers(tag);
        String[] current = numbers(currentVersion);
        for (int i = 0; i < Math.max(candidate.length, current.length); i++) {
            String a = i < candidate.length ? digits(candidate[i]) : "";
            String b = i < current.length ? digits(current[i]) : "";
            // Without leading zeros, a longer run of digits is the larger number.
            int order = a.length() != b.length()
                    ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
            if (order != 0) {
                return order > 0;
            }
        }
        return false;
    }

    private static String[] numbers(String version) {
        return (version.startsWith("v") ? version.substring(1) : version).split("\\.");
    }

    /** The leading digits of a part without leading zeros: "08-beta" gives "8", "0" gives "". */
    private static String digits(String part) {
        int end = 0;
        while (end < part.length() && part.charAt(end) >= '0' && part.charAt(end) <= '9') {
            end++;
        }
        int start = 0;
        while (start < end && part.charAt(start) == '0') {
            start++;
        }
        return part.substring(start, end);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
