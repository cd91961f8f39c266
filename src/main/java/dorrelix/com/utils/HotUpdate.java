/*
 * Fetches the published game zip on a worker thread, unpacks it into the game's folder, then hands
 * control back to the activity on the UI thread. doLoadGame drives the chain: download, then
 * unzip, then runGameAfterHotUpdate. Both download and unzip stream through copy, and only copy
 * touches the progress bar. Any exception ends the chain at once, so the game is never started
 * from a partial unpack.
 */
package dorrelix.com.utils;

import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import dorrelix.com.activity.brainpower;

/**
 * Downloads the game's code zip from the hot-update server (system property dorrelix.hotUpdateUrl), unpacks it under
 * files/egret/gameId and starts the game with the server as update URL. A failure is logged; the loading screen stays.
 */
public class HotUpdate {
    private static final String TAG = "HotUpdate";
    private final brainpower activity;
    private final File gameRoot;
    /**
     * Volatile because setProgressBar runs on the caller's thread while copy reads the field on
     * the download thread; copy reads it into a local once per chunk, so a bar set midway only
     * shows progress from then on.
     */
    private volatile ProgressBar progressBar;

    public HotUpdate(brainpower activity, String gameId) {
        this.activity = activity;
        // For example, files/egret/local when gameId is "local".
        gameRoot = new File(new File(activity.getFilesDir(), brainpower.EGRET_ROOT), gameId);
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void doLoadGame() {
        final String server = System.getProperty("dorrelix.hotUpdateUrl", "http://www.example.com/");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File zip = new File(gameRoot, brainpower.EGRET_PUBLISH_ZIP);
                    download(new URL(server + brainpower.EGRET_PUBLISH_ZIP).openConnection(), zip);
                    unzip(zip);
                    // The work so far ran on the worker thread; the game start is posted to the UI
                    // thread and runs only after the unpack has finished.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.runGameAfterHotUpdate(server);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "hot update failed", e);
                }
            }
        }).start();
    }

    private void download(URLConnection connection, File zip) throws Exception {
        // FileOutputStream cannot create missing folders, so gameRoot is made first; on later runs
        // it already exists and the zip is overwritten.
        gameRoot.mkdirs();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
            // getContentLengthLong gives -1 when the server sends no length, and copy then leaves
            // the bar alone.
            copy(in, out, connection.getContentLengthLong());
        }
    }

    /** Copies in to out, showing the progress on the bar when the total is known (above 0). */
    private void copy(InputStream in, OutputStream out, long total) throws Exception {
        byte[] buffer = new byte[8192];
        long done = 0;
        // read returns -1 at the end of the stream, which ends the loop; with a non-empty buffer
        // it does not return 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            done += n;
            ProgressBar bar = progressBar;
            if (bar != null && total > 0) {
                // Multiplying before dividing keeps the fraction: done 4096 of total 8192 on a bar
                // with max 100 gives 4096*100/8192 = 50. The long product cannot overflow for real
                // sizes, and done never exceeds total, so the value stays within max.
                bar.setProgress((int) (done * bar.getMax() / total));
            }
        }
    }

    private void unzip(File zip) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Entry names are taken relative to gameRoot, so "js/main.js" lands at
                // gameRoot/js/main.js, overwriting any earlier copy.
                File file = new File(gameRoot, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A zip need not hold entries for its folders, so each file's parent is made here.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // A ZipInputStream read ends at the end of the current entry, so this copies
                    // one file. A total of 0 keeps the bar at the value the download left it on.
                    copy(in, out, 0);
                }
            }
        }
    }
}
