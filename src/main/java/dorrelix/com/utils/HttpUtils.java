/*
 * Builds each report as an address of the form base + action + "?deviceId=...&sessionId=..." and
 * fetches it with a GET on one background thread. Reports therefore run one at a time, in the
 * order they were asked for, and never block the caller. sessionId is shared static state:
 * swmGameInit replaces it before reporting, and every later heartbeat carries it until the next
 * init.
 */
package dorrelix.com.utils;

import android.os.Build;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Session reports to the game's stats server, sent in the background. The server's address is the system property
 * dorrelix.statsUrl; a report that fails is logged and dropped.
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";
    /**
     * A single thread keeps the reports in submission order, so an init always reaches the server
     * before the heartbeats that follow it.
     */
    private static final ExecutorService REPORTS = Executors.newSingleThreadExecutor();
    /**
     * Empty until the first swmGameInit, so a heartbeat sent before that carries an empty
     * sessionId.
     */
    public static String sessionId = "";

    /** This device's id, made from its build, so it is the same on every call and every launch. */
    public static String ID() {
        String build = Build.BRAND + Build.MANUFACTURER + Build.MODEL + Build.DEVICE + Build.BOARD + Build.FINGERPRINT;
        // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same build strings always map to
        // the same id.
        return UUID.nameUUIDFromBytes(build.getBytes()).toString();
    }

    /** Starts a new session and reports it. */
    public static void swmGameInit() {
        sessionId = UUID.randomUUID().toString();
        report("swmGameInit");
    }

    /** The heartbeat of the session in front. */
    public static void swmGameShout() {
        report("swmGameShout");
    }

    private static void report(String action) {
        // The address is built on the caller's thread, so it keeps the sessionId of the moment of
        // the call even if a later init replaces it before the executor runs.
        final String url = System.getProperty("dorrelix.statsUrl", "https://stats.brand.example/") + action
                + "?deviceId=" + ID() + "&sessionId=" + sessionId;
        REPORTS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    // getResponseCode sends the request and reads only the status; the body is
                    // never read.
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    Log.d(TAG, url + " -> " + code);
                } catch (Exception e) {
                    Log.w(TAG, "report failed: " + url, e);
                }
            }
        });
    }
}
