/*
 * Hosts an Egret game engine in a full-screen activity and links it to native features through the
 * "czb" external-interface channel. onCreate either starts the engine at once from the bundled zip
 * or hands off to HotUpdate, which later calls runGameAfterHotUpdate. Both paths set options,
 * register the callback, init the engine and show its view. Messages from the game are plain
 * commands or JSON objects, routed to login storage, Umeng sharing, a version dialog or Umeng
 * analytics events, and replies such as device info, session id and share results go back on the
 * same channel. The lifecycle methods forward pause and resume to the engine and run a 3-second
 * heartbeat while the activity is in the foreground.
 */
package dorrelix.com.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.egret.egretframeworknative.engine.IGameExternalInterface;
import org.json.JSONObject;

import dorrelix.com.R;
import dorrelix.com.utils.HotUpdate;
import dorrelix.com.utils.HttpUtils;
import dorrelix.com.utils.PackageUtils;
import dorrelix.com.utils.SharedPreferencesUtils;
import dorrelix.com.view.GameLoadingView;
import dorrelix.com.view.UploadDialog;

public class brainpower extends Activity {

    /**
     * Created in onCreate; every later call to the external interface depends on this instance.
     */
    private EgretGameEngine gameEngine;
    private String egretRoot;
    public static final String EGRET_ROOT = "egret";
    public static final String EGRET_PUBLISH_ZIP = "game_code_180413163852.zip";
    private String gameId;
    /**
     * Chooses the start path in onCreate: the direct engine start when false, the HotUpdate
     * loading screen when true.
     */
    private static boolean UseCustomHotUpdate = false;
    /**
     * Set by setLoaderUrl or runGameAfterHotUpdate, and read only by getGameOptions, so it must be
     * assigned before options are built.
     */
    private String loaderUrl;
    private String updateUrl;
    private Handler handler = new Handler();
    private boolean bUsingPlugin = false;
    /**
     * Guards engine lifecycle calls so that pause, resume and stop are forwarded only after
     * game_engine_init has run.
     */
    private boolean engineInited = false;
    private HotUpdate hotUpdate = null;

    private ImageView image;
    /**
     * Written by onResume and onPause, and read by the heartbeat so it stops rescheduling itself
     * once the activity leaves the foreground.
     */
    private boolean isFront = false;

    /**
     * Reposts itself every 3000 ms only while isFront is true; onPause also removes any pending
     * post, so a pause ends the chain.
     */
    Runnable swmGameShoutRunnable = new Runnable() {
        @Override
        public void run() {
            //在前台时每3秒上报一次
            if (isFront) {
                HttpUtils.swmGameShout();
                handler.postDelayed(this, 3000);
                Log.d(TAG, "run: swmGameShout");
            }

        }
    };

    //activity create resume destroy
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this,"entry_app");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //本地游戏代码文件存储路径
        egretRoot = new File(getFilesDir(), EGRET_ROOT).getAbsolutePath();
        // Passed to the engine as its gameId option and to HotUpdate as the game key.
        gameId = "local"; // 多游戏加载

        //获取一个游戏引擎的实例
        gameEngine = new EgretGameEngine();

        //初始化并启动游戏引擎
        if (!UseCustomHotUpdate) //如果使用自定义启动方式 这段代码将不被执行
        {
            // Mode 0 falls to the default case: loaderUrl becomes the bundled zip name and
            // updateUrl becomes "".
            setLoaderUrl(0);
            HashMap<String, Object> options = getGameOptions();
            //设置游戏启动的配置选项
            gameEngine.game_engine_set_options(options);

            //设置加载画面，以设置Egret引擎的进度条界面，游戏引擎将一个View加入到游戏的视图列表中
            gameEngine.game_engine_set_loading_view(new GameLoadingView(this));

            // The czb callback is registered before game_engine_init, so it is in place when the
            // engine starts.
            setInterfaces();

            //游戏引擎初始化并启动
            gameEngine.game_engine_init(this);
            engineInited = true;

            //引擎初始化完成之后可以获取一个游戏的视图，将这个视图加入到游戏显示界面中
            View gameEngineView = gameEngine.game_engine_get_view();
            setContentView(gameEngineView);
        } else {
            // The engine is not initialised on this path; HotUpdate drives the progress bar and
            // later calls runGameAfterHotUpdate.
            setContentView(R.layout.loading_view);
            hotUpdate = new HotUpdate(this, gameId);
            hotUpdate.doLoadGame();
            ProgressBar progressbar = findViewById(R.id.bar);
            hotUpdate.setProgressBar(progressbar);
        }

        // A full-screen image is laid over the content and stays until the game sends
        // "removeLoading".
        image = new ImageView(this);
        image.setImageResource(R.drawable.loading_health);
        this.addContentView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Sends the SYS_INFO message to the game over czb.
        sendDeviceMsg();
    }


    //引擎启动之后，Activity每次切换到前台时都要通知这个游戏引擎
    @Override
    public void onResume() {
        super.onResume();
        isFront = true;
        MobclickAgent.onResume(this);
        // While UploadDialog is showing, hasDialog keeps the engine paused; the dialog's onDismiss
        // resumes it instead.
        if (engineInited && !hasDialog)
            gameEngine.game_engine_onResume();
        // Each resume reports an init event, resends the session id and schedules the first
        // heartbeat 3 seconds later.
        HttpUtils.swmGameInit();
        sendSessionId();
        handler.postDelayed(swmGameShoutRunnable, 3000);
    }

    //引擎启动之后，Activity每次切换到后台之前都要通知这个游戏引擎
    @Override
    public void onPause() {
        super.onPause();
        isFront = false;
        // Cancels a heartbeat that is already queued, not just future reschedules.
        handler.removeCallbacks(swmGameShoutRunnable);
        MobclickAgent.onPause(this);
        if (engineInited)
            gameEngine.game_engine_onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobclickAgent.onEvent(this,"quit_app");
    }

    //热更新完成后启动游戏
    public void runGameAfterHotUpdate(String _updateUrl) {
        // An empty loader URL plus the update URL from HotUpdate; the remaining steps mirror the
        // direct start in onCreate.
        loaderUrl = "";
        updateUrl = _updateUrl;

        HashMap<String, Object> options = getGameOptions();
        //设置游戏启动的配置选项
        gameEngine.game_engine_set_options(options);

        setInterfaces();

        //游戏引擎初始化并启动
        gameEngine.game_engine_init(this);
        engineInited = true;

        //引擎初始化完成之后可以获取一个游戏的视图，将这个视图加入到游戏显示界面中
        View gameEngineView = gameEngine.game_engine_get_view();
        setContentView(gameEngineView);
    }

    //设置JS与java互相调interface
    private void setInterfaces() {
        // After run(), every string the game sends on "czb" reaches dealCzbCallback.
        IGameExternalInterface gameExternalInterface = gameEngine.game_engine_get_externalInterface();
        gameExternalInterface.run();
        gameExternalInterface.addCallBack("czb", new IGameExternalInterface.IGameExternalInterfaceCallBack() {
            @Override
            public void callBack(String str) {
                dealCzbCallback(str);
            }
        });
    }

    //JS call java
    private void dealCzbCallback(String str) {
        // Exact command strings are matched first, and anything else is treated as JSON by
        // dealByJson; LOGOUT and TOKEN_EXPIRATION both clear the stored user id.
        switch (str) {
            case "finish":
                finishApp();
                break;
            case "GET_SESSION_ID":
                sendSessionId();
                break;
            case "LOGOUT":
              SharedPreferencesUtils.clearUserId(this);
                break;
            case "TOKEN_EXPIRATION":
                SharedPreferencesUtils.clearUserId(this);
                break;
            case "JUMP_TO_OFFICIAL_WEBSITE":
                jumpToOfficialWebsite();
                break;
            case "removeLoading":
                removeLoading();
                break;
            default:
                dealByJson(str);
                break;
        }
    }

    private void removeLoading() {
        // Hides the overlay after 100 ms; GONE also removes it from layout, so it stops covering
        // the game view.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                image.setVisibility(View.GONE);
            }
        }, 100);
    }

    /**
     * Stops the engine if it is running, then finishes the activity and ends the whole process
     * with System.exit(0).
     */
    private void finishApp() {
        if (engineInited) {
            gameEngine.game_engine_onStop();
        }
        finish();
        System.exit(0);
    }

    private void jumpToOfficialWebsite() {

        Intent intent = new Intent();
        // ACTION_VIEW with an https URI opens whichever app the system picks for web links.
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse("https://www.brand.example/");
        intent.setData(content_url);
        startActivity(intent);
    }

    /**
     * Example: {"type":"LOGIN","result":{"gameUserId":"42"}} saves "42", then breaks out to
     * sendToUMeng, so LOGIN and unknown types are also logged as events, while SHARE and
     * UPDATE_APP return without logging. Invalid JSON or a missing field is caught and only
     * printed.
     */
    private void dealByJson(String str) {
        try {
            JSONObject json = new JSONObject(str);
            String type = json.getString("type");
            switch (type) {
                case "LOGIN":
                    String gameUserId = json.getJSONObject("result").getString("gameUserId");
                    SharedPreferencesUtils.saveUserId(this, gameUserId);
                    break;
                case "SHARE":
                    String network = json.getString("target");
                    shareByUmeng(network);
                    return;
                case "UPDATE_APP":
                    String result = json.getString("result");
                    checkVersion(result);
                    return;
                default:
                    break;
            }
            sendToUMeng(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only between the dialog's onShow and onDismiss, and only when the engine is
     * initialised; onResume reads it.
     */
    private boolean hasDialog = false;

    /**
     * Shows the update dialog with the raw result string; its callbacks pause the engine on show
     * and resume it on dismiss.
     */
    private void checkVersion(String result) {
        UploadDialog dialog = new UploadDialog(this);
        UploadDialog.Callback callback = new UploadDialog.Callback() {
            @Override
            public void onShow() {
                if (engineInited) {
                    gameEngine.game_engine_onPause();
                    hasDialog = true;
                }
            }

            @Override
            public void onDismiss() {
                if (engineInited) {
                    gameEngine.game_engine_onResume();
                    hasDialog = false;
                }
            }
        };

        dialog.show(result, callback);
    }

    /**
     * Uses "type" as the event id and flattens "info" into a string map. For example,
     * {"type":"level_up","info":{"level":3}} gives event "level_up" with {"level":"3"}, because
     * getString coerces values. A missing "info" throws and no event is sent.
     */
    private void sendToUMeng(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            String eventId = json.getString("type");
            JSONObject json_info = json.getJSONObject("info");
            HashMap<String, String> map = new HashMap<>();
            Iterator<String> it = json_info.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = json_info.getString(key);
                map.put(key, value);
            }
            MobclickAgent.onEvent(this, eventId, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Collects the five engine start options from the current fields; loaderUrl and updateUrl must
     * already be set.
     */
    private HashMap<String, Object> getGameOptions() {
        //游戏启动的配置选项
        HashMap<String, Object> options = new HashMap<String, Object>();

        //本地资源存放位置，用于读写操作。在实现热更新时此路径用于存放从服务器上下载的游戏代码和资源等文件
        options.put("egret.runtime.egretRoot", egretRoot);
        //游戏的key值，用于标识游戏。
        options.put("egret.runtime.gameId", gameId);
        //游戏代码文件的地址
        options.put("egret.runtime.loaderUrl", loaderUrl);
        //游戏更新地址
        options.put("egret.runtime.updateUrl", updateUrl);
        //游戏代码包文件名
        options.put("egret.runtime.publishZip", EGRET_PUBLISH_ZIP);
        return options;
    }

    /**
     * 设置游戏代码的加载地址与更新地址
     *
     * @param mode 1: 自定义地址更新，使用自己服务器上的代码包与更新地址
     *             2: 加载地址与更新地址都为空
     *             其他: 使用本地的EGRET_PUBLISH_ZIP启动
     */
    private void setLoaderUrl(int mode) {
        // Only mode 0 is passed in this activity, which selects the default case.
        switch (mode) {
            case 1:
                //在这里放置自己服务器上的游戏代码ZIP包的下载地址
                loaderUrl = "http://www.example.com/" + EGRET_PUBLISH_ZIP;
                //这里是资源服务器地址
                updateUrl = "http://www.example.com/";
                break;
            case 2:
                loaderUrl = "";
                updateUrl = "";
                break;
            default:
                //这里将本地路径下的EGRET_PUBLISH_ZIP作为默认启动文件
                loaderUrl = EGRET_PUBLISH_ZIP;
                updateUrl = "";
                break;
        }
    }

    //系统返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is not handled natively: "back" goes to the game, and returning true stops
                // the default finish; other keys go to super.
                gameEngine.game_engine_get_externalInterface().call("czb", "back");
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    //友盟分享
    static class ShareMsg {
        /**
         * Static fields carry the share request from shareByUmeng to ShareWeb, because on newer
         * Android the share runs from the separate permission-result callback.
         */
        public static SHARE_MEDIA share_media;
        public static String imageUrl = "";
        public static String title = "";
        public static String subTitle = "";
        public static String url = "";
    }

    public void shareByUmeng(String network) {
        // Fixed content; ShareWeb reads only imageUrl and share_media, not title, subTitle or url.
        ShareMsg.imageUrl = "https://cdn.brand.example/game/swm/share-image.png";
        ShareMsg.url = "https://www.brand.example/";
        ShareMsg.title = "这是标题";
        ShareMsg.subTitle = "这是描述";

        // An unknown network name sets null, and ShareWeb then shares nothing.
        switch (network) {
            case "WechatTimeLine":
                ShareMsg.share_media = SHARE_MEDIA.WEIXIN_CIRCLE; //微信朋友圈
                break;
            case "WechatSession":
                ShareMsg.share_media = SHARE_MEDIA.WEIXIN; //微信好友
                break;
            case "QQ":
                ShareMsg.share_media = SHARE_MEDIA.QQ; //QQ
                break;
            case "SinaWeibo":
                ShareMsg.share_media = SHARE_MEDIA.SINA; //新浪微博
                break;
            default:
                ShareMsg.share_media = null;
                break;
        }

        // On API 23 and above the share is deferred to onRequestPermissionsResult; older versions
        // share at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] mPermissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_LOGS, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SET_DEBUG_APP,
                    Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.WRITE_APN_SETTINGS,};
            // Request code 123 must match the case checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, mPermissionList, 123);    //0-65535之间
        } else {
            ShareWeb();
        }
    }

    protected static final String TAG = "brainpower";
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: "+grantResults);
        switch (requestCode) {
            case 123:
                // Shares whatever permissions were granted, because grantResults is not examined.
                ShareWeb();
        }
    }

    private void ShareWeb() {
        // The share media is an image loaded from imageUrl.
        UMImage image = new UMImage(brainpower.this, ShareMsg.imageUrl);

        if (ShareMsg.share_media != null) {
            new ShareAction(brainpower.this).withMedia(image).setPlatform(ShareMsg.share_media).setCallback(shareListener).share();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to UMShareAPI, so the outcome of a share screen reaches
        // the Umeng SDK.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports share outcomes to the game as {"type":"SHARE","result":n}, with 1 for success, 0 for
     * error and 2 for cancel; onStart sends nothing.
     */
    private UMShareListener shareListener = new UMShareListener() {
        /**
         * @descrption 分享开始的回调
         * @param platform 平台类型
         */
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        /**
         * @descrption 分享成功的回调
         * @param platform 平台类型
         */
        @Override
        public void onResult(SHARE_MEDIA platform) {
            gameEngine.game_engine_get_externalInterface().call("czb", "{\"type\":\"SHARE\",\"result\":1}");
        }

        /**
         * @descrption 分享失败的回调
         * @param platform 平台类型
         * @param t 错误原因
         */
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            gameEngine.game_engine_get_externalInterface().call("czb", "{\"type\":\"SHARE\",\"result\":0}");
        }

        /**
         * @descrption 分享取消的回调
         * @param platform 平台类型
         */
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            gameEngine.game_engine_get_externalInterface().call("czb", "{\"type\":\"SHARE\",\"result\":2}");
        }
    };

    //向游戏发送设备信息
    public void sendDeviceMsg() {
        // If building the JSON fails, data stays "" and the empty string is still sent.
        String data = "";
        try {
            JSONObject json = new JSONObject();
            JSONObject result = new JSONObject();

            // Produces
            // {"type":"SYS_INFO","result":{"deviceId","version","platform":"android","os","device"}},
            // with os taken from the release string and device from the model.
            json.put("type", "SYS_INFO");
            json.put("result", result);
            result.put("deviceId", HttpUtils.ID());
            result.put("version", PackageUtils.getPackageVersion(brainpower.this));
            result.put("platform", "android");

            result.put("os", Build.VERSION.RELEASE);
            result.put("device", Build.MODEL);

            data = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        gameEngine.game_engine_get_externalInterface().call("czb", data);
    }

    /**
     * Sends {"type":"GET_SESSION_ID","result":sessionId}; it is called on every resume and
     * whenever the game sends GET_SESSION_ID.
     */
    private void sendSessionId() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "GET_SESSION_ID");
            json.put("result", HttpUtils.sessionId);
            String msg = json.toString();
            gameEngine.game_engine_get_externalInterface().call("czb", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
