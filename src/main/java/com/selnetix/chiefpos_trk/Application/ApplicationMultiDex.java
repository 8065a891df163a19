/*
 * Turns on multidex support when the application's base context is attached, so classes spread
 * across several dex files can be loaded.
 */
package com.selnetix.chiefpos_trk.Application;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

public class ApplicationMultiDex extends MultiDexApplication {

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
