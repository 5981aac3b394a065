/*
 * Process-wide holder, created eagerly, for the callback the game registers; getCallback returns
 * null until setCallback has been called.
 */
package cn.mibetia.supersdk.core;

import cn.mibetia.supersdk.openinternal.Callback;

/**
 * Holds the game's callback for the SDK's screens.
 */
public class SdkManager {

    private static final SdkManager INSTANCE = new SdkManager();

    private Callback callback;

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
