package com.nordalin.ltjlzs;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public final class MyApplication extends MultiDexApplication {

    @Override
    public void attachBaseContext(Context base) {
        // Runs before super.attachBaseContext, so it is handed this while no base context is
        // attached yet.
        MultiDex.install(this);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
