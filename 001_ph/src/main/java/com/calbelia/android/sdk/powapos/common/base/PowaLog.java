package com.calbelia.android.sdk.powapos.common.base;

import android.util.Log;

public class PowaLog {

    private static final PowaLog instance = new PowaLog();

    public static PowaLog getInstance() {
        return instance;
    }

    /**
     * msg may be null (an exception without a message).
     */
    public void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
