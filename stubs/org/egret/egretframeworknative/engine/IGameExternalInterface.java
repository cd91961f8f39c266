// Stand-in for the Egret runtime's bridge between the game (JavaScript) and the app.
package org.egret.egretframeworknative.engine;

public interface IGameExternalInterface {
    void run();

    void addCallBack(String name, IGameExternalInterfaceCallBack callBack);

    /** Sends a message to the game under a name. */
    void call(String name, String message);

    interface IGameExternalInterfaceCallBack {
        void callBack(String message);
    }
}
