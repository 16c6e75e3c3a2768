package com.nordalin.ltjlzs;

import android.content.Context;

public final class MyApplication extends androidx.multidex.MultiDexApplication {

    @Override
    public void attachBaseContext(Context base) {
        // Runs before super.attachBaseContext, so it is handed this while no base context is
        // attached yet.
        androidx.multidex.MultiDex.install(this);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
