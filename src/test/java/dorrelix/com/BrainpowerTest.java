/*
 * Runs brainpower under Robolectric against the stub engine and a local HTTP server. Before each
 * test the server starts on a free port, and both system properties point at it, so stats reports
 * and hot-update downloads reach it. Each test launches the activity and plays the game's side
 * through fromGame. It then checks the engine's event log, the preferences, the started intents,
 * the dialogs and the requests the server received.
 */
package dorrelix.com;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import dorrelix.com.activity.brainpower;
import dorrelix.com.utils.HttpUtils;

@RunWith(RobolectricTestRunner.class)
public class BrainpowerTest {
    /**
     * Filled on the server's thread and polled with a timeout on the test thread, since reports
     * arrive from the app's background executor.
     */
    private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * The body of every response; empty unless a test sets it, as the hot-update test does with a
     * zip.
     */
    private byte[] served = new byte[0];
    private HttpServer server;
    private String url;
    private ActivityController<brainpower> controller;
    private brainpower activity;
    private EgretGameEngine engine;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the address is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // For an empty body the length is 0, which this server takes as chunked output;
            // closing the exchange ends it.
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Both are read each time a report or download starts, so setting them before launch is
        // enough.
        System.setProperty("dorrelix.statsUrl", url);
        System.setProperty("dorrelix.hotUpdateUrl", url);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void launch() {
        controller = Robolectric.buildActivity(brainpower.class).setup();
        activity = controller.get();
        // current is the engine the activity made most recently, which is the one launch just set
        // up.
        engine = EgretGameEngine.current;
    }

    private void game(String message) {
        // "czb" is the name the activity registers its callback under, as the launch test checks.
        engine.fromGame("czb", message);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task that falls due within that
        // time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The last message of that type sent to the game, or null. */
    private JSONObject sent(String type) throws Exception {
        String prefix = "to game czb: ";
        // Searches from the end so the newest reply wins; the prefix match requires "type" to be
        // the first key of the JSON the activity sends.
        for (int i = engine.events.size() - 1; i >= 0; i--) {
            if (engine.events.get(i).startsWith(prefix + "{\"type\":\"" + type + "\"")) {
                return new JSONObject(engine.events.get(i).substring(prefix.length()));
            }
        }
        return null;
    }

    private View splash() {
        // Child 0 of the content view is the engine's view and child 1 is the splash image, as the
        // launch test checks.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
    }

    @Test
    public void launchSetsUpTheEngineAndSendsSysInfo() throws Exception {
        launch();
        String zip = "game_code_180413163852.zip", root = new File(activity.getFilesDir(), "egret").getPath();
        assertEquals(root, engine.options.get("egret.runtime.egretRoot"));
        assertEquals("local", engine.options.get("egret.runtime.gameId"));
        assertEquals(zip, engine.options.get("egret.runtime.loaderUrl"));
        assertEquals(zip, engine.options.get("egret.runtime.publishZip"));
        assertEquals("", engine.options.get("egret.runtime.updateUrl"));
        // The callback must be registered before init, or messages from a starting game would find
        // no receiver.
        assertTrue(engine.events.indexOf("callBack czb") < engine.events.indexOf("init"));
        // The loading view is added inside the engine's view at init, so the bar is found there.
        assertNotNull(engine.game_engine_get_view().findViewById(R.id.bar));
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertSame(engine.game_engine_get_view(), ((ViewGroup) splash().getParent()).getChildAt(0));
        assertEquals(R.drawable.loading_health, shadowOf(((ImageView) splash()).getDrawable()).getCreatedFromResId());
        JSONObject info = sent("SYS_INFO").getJSONObject("result");
        assertEquals(HttpUtils.ID(), info.getString("deviceId"));
        assertEquals("1.0.0", info.getString("version"));
        assertEquals("android", info.getString("platform"));
    }

    @Test
    public void resumeReportsANewSessionAndHeartbeatsOnlyInFront() throws Exception {
        launch();
        String session = sent("GET_SESSION_ID").getString("result");
        String query = "?deviceId=" + HttpUtils.ID() + "&sessionId=" + session;
        // The poll waits up to 5 s because the report is sent from the app's executor thread.
        assertEquals("/swmGameInit" + query, requests.poll(5, SECONDS));
        // Three seconds on the looper clock are enough for one heartbeat.
        idle(3000);
        assertEquals("/swmGameShout" + query, requests.poll(5, SECONDS));
        controller.pause();
        assertFalse(engine.running);
        idle(9000);
        // Nine paused seconds bring no request, so heartbeats stop while the activity is in the
        // background.
        assertNull(requests.poll(1, SECONDS));
        controller.resume();
        assertTrue(engine.running);
        // Resuming starts a new session, so the id differs from the one at launch.
        assertNotEquals(session, sent("GET_SESSION_ID").getString("result"));
    }

    @Test
    public void gameCommands() throws Exception {
        launch();
        game("removeLoading");
        // The splash must stay visible at 99 ms and be gone at 100 ms, which pins the hide delay
        // to exactly 100 ms.
        idle(99);
        assertEquals(View.VISIBLE, splash().getVisibility());
        idle(1);
        assertEquals(View.GONE, splash().getVisibility());
        // Clearing the log makes sent find the reply to this request rather than the one sent at
        // launch.
        engine.events.clear();
        game("GET_SESSION_ID");
        assertEquals(HttpUtils.sessionId, sent("GET_SESSION_ID").getString("result"));
        game("JUMP_TO_OFFICIAL_WEBSITE");
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.brand.example/", site.getDataString());
        // The back key is consumed and passed to the game as "back" rather than closing the
        // activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("to game czb: back", engine.events.get(engine.events.size() - 1));
        int[] exit = {-1};
        // Turns System.exit into a SecurityException that records the status, so the JVM running
        // the tests survives; the empty checkPermission lets everything else through.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            game("finish");
            fail("no exit");
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally so that no later test runs under this manager.
            System.setSecurityManager(null);
        }
        assertEquals(0, exit[0]);
        assertFalse(engine.running);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginStoresTheUserIdUntilLogoutOrExpiryAndBadJsonIsDropped() {
        launch();
        SharedPreferences preferences = activity.getSharedPreferences("user", Activity.MODE_PRIVATE);
        // The user logs in again on each round, so both LOGOUT and TOKEN_EXPIRATION are shown to
        // clear the stored id.
        for (String end : new String[]{"LOGOUT", "TOKEN_EXPIRATION"}) {
            game("{\"type\":\"LOGIN\",\"result\":{\"gameUserId\":\"42\"}}");
            assertEquals("42", preferences.getString("userId", null));
            game(end);
            assertFalse(preferences.contains("userId"));
        }
        int events = engine.events.size();
        // Neither text that is not JSON nor JSON without a type may answer the game or store an
        // id.
        game("not json");
        game("{\"result\":{\"gameUserId\":\"42\"}}");
        assertEquals(events, engine.events.size());
        assertFalse(preferences.contains("userId"));
    }

    /** Sends SHARE for the target and answers the permission request; returns the activity the share started. */
    private Intent share(String target) {
        game("{\"type\":\"SHARE\",\"target\":\"" + target + "\"}");
        ShadowActivity shadow = shadowOf(activity);
        // The first activity started for a result is the permission request. It is answered
        // RESULT_OK with no data, and the share, if one follows, is the next one started for a
        // result.
        assertEquals(123, shadow.getLastRequestedPermission().requestCode);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    @Test
    public void shareAnswersTheGameWithThePlatformAppsResult() throws Exception {
        launch();
        Intent qq = share("QQ");
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        // RESULT_OK must reach the game as result 1, and RESULT_CANCELED below as 2.
        shadowOf(activity).receiveResult(qq, Activity.RESULT_OK, null);
        assertEquals(1, sent("SHARE").getInt("result"));
        Intent wechat = share("WechatSession");
        assertEquals("com.tencent.mm", wechat.getPackage());
        shadowOf(activity).receiveResult(wechat, Activity.RESULT_CANCELED, null);
        assertEquals(2, sent("SHARE").getInt("result"));
        // No share is started for a target outside the known platforms.
        assertNull(share("Facebook"));
    }

    @Test
    public void updatePromptPausesTheEngineUntilItGoes() {
        launch();
        game("{\"type\":\"UPDATE_APP\",\"result\":\"https://www.brand.example/new.apk\"}");
        // Running the posted tasks lets the dialog show.
        idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(engine.running);
        // A pause and resume while the prompt is up must not restart the engine.
        controller.pause().resume();
        assertFalse(engine.running);
        // The click both opens the address and dismisses the dialog, and the dismissal restarts
        // the engine.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("https://www.brand.example/new.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
        assertTrue(engine.running);
    }

    @Test
    public void hotUpdateUnpacksTheServedGameAndStartsTheEngineFromTheServer() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A zip with a single entry, js/main.js, holding "game".
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("js/main.js"));
            zip.write("game".getBytes());
        }
        served = bytes.toByteArray();
        // The flag is set only around launch and reset in finally, so other tests run without the
        // hot update.
        ReflectionHelpers.setStaticField(brainpower.class, "UseCustomHotUpdate", true);
        try {
            launch();
        } finally {
            ReflectionHelpers.setStaticField(brainpower.class, "UseCustomHotUpdate", false);
        }
        ProgressBar bar = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "hotUpdate"), "progressBar");
        // Waits up to 100 × 50 ms = 5 s. The engine's options appear only once the post to the
        // main looper has run, which idle(0) lets happen.
        for (int i = 0; i < 100 && engine.options == null; i++) {
            Thread.sleep(50);
            idle(0);
        }
        File main = new File(activity.getFilesDir(), "egret/local/js/main.js");
        assertEquals("game", new String(Files.readAllBytes(main.toPath())));
        // The server sends the zip's length, so the copy drives the bar all the way to max.
        assertEquals(bar.getMax(), bar.getProgress());
        // After a hot update the loader address is empty and the server is the update URL, unlike
        // the local start in the launch test.
        assertEquals("", engine.options.get("egret.runtime.loaderUrl"));
        assertEquals(url, engine.options.get("egret.runtime.updateUrl"));
    }
}
