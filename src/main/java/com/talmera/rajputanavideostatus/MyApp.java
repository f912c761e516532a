/*
 * Keeps the running Application in a static field set by onCreate, so getInstance returns null
 * before that runs.
 */
package com.talmera.rajputanavideostatus;

import android.app.Application;

public class MyApp extends Application {

    private static MyApp mInstance;

    public static MyApp getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }
}
