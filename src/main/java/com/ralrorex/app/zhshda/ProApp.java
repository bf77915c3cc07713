/*
 * Stores the running Application in a static field at process start and initialises blankj Utils
 * with it, so helpers can get a Context without being passed one.
 */
package com.ralrorex.app.zhshda;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

public class ProApp extends Application {

    private static ProApp sInstance;

    public static ProApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs, and FilePathUtils.getAppCachePath calls
        // straight through it.
        sInstance = this;
        Utils.init(this);
    }
}
