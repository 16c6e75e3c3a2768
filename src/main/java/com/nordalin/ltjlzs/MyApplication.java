package com.nordalin.ltjlzs;

import android.content.Context;

public final class MyApplication extends B1.b_2 {

    @Override
    public void attachBaseContext(Context base) {
        // Runs before super.attachBaseContext, so it is handed this while no base context is
        // attached yet.
        B1.a_2.l(this);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
