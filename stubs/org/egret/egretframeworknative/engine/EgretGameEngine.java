// Stand-in for the Egret runtime, a game engine that no registry serves: it runs no game. It prints the options it
// is given and each message sent to the game, keeps whether the game is running, and lets the start and the tests
// hand a message from the game to the callback registered under a name (fromGame).
package org.egret.egretframeworknative.engine;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EgretGameEngine implements IGameExternalInterface {
    /** The engine made last. */
    public static EgretGameEngine current;

    public HashMap<String, Object> options;
    public boolean running;
    /** What happened, in order: "options ...", "callBack NAME", "init", and each "to game NAME: MESSAGE". */
    public final List<String> events = new ArrayList<>();
    private final HashMap<String, IGameExternalInterfaceCallBack> callBacks = new HashMap<>();
    private View loadingView;
    private FrameLayout view;

    public EgretGameEngine() {
        current = this;
    }

    private void event(String event) {
        System.out.println(event);
        events.add(event);
    }

    public void game_engine_set_options(HashMap<String, Object> options) {
        this.options = options;
        event("options " + options);
    }

    public void game_engine_set_loading_view(View loadingView) {
        this.loadingView = loadingView;
    }

    public void game_engine_init(Context context) {
        view = new FrameLayout(context);
        if (loadingView != null) {
            view.addView(loadingView);
        }
        running = true;
        event("init");
    }

    public View game_engine_get_view() {
        return view;
    }

    public IGameExternalInterface game_engine_get_externalInterface() {
        return this;
    }

    public void game_engine_onResume() {
        running = true;
    }

    public void game_engine_onPause() {
        running = false;
    }

    public void game_engine_onStop() {
        running = false;
    }

    @Override
    public void run() {
    }

    @Override
    public void addCallBack(String name, IGameExternalInterfaceCallBack callBack) {
        callBacks.put(name, callBack);
        event("callBack " + name);
    }

    @Override
    public void call(String name, String message) {
        event("to game " + name + ": " + message);
    }

    /** A message from the game to the app. */
    public void fromGame(String name, String message) {
        callBacks.get(name).callBack(message);
    }
}
