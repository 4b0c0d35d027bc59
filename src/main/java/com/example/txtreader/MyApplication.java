/*
 * Installs a crash handler at application start, using the launcher icon as the picture on its
 * default error screen.
 */
package com.example.txtreader;

import android.app.Application;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

/**
 * 自定义的闪退activity
 */

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CustomActivityOnCrash.install(this);
        CustomActivityOnCrash.setDefaultErrorActivityDrawable(R.mipmap.ic_launcher);
    }
}
