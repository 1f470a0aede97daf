/*
 * Holds one process-wide Context, set by AHRMApplication.onCreate and read through
 * getInstance().getApplicationContext().
 */
package com.talbetix.hr_monitor.app;

import android.content.Context;

public class AHRMApplicationContextSingleton {
    private Context context;
    private static AHRMApplicationContextSingleton mInstance = null;

    /**
     * Checks without a lock first and enters the synchronized getSync only while no instance
     * exists; getSync checks again, so only one instance is created.
     */
    public static AHRMApplicationContextSingleton getInstance() {
        if (mInstance == null) {
            mInstance = getSync();
        }
        return mInstance;
    }

    private static synchronized AHRMApplicationContextSingleton getSync() {
        if (mInstance == null) {
            mInstance = new AHRMApplicationContextSingleton();
        }
        return mInstance;
    }

    /**
     * Package-private, so only code in this package, such as AHRMApplication, can set the context.
     */
    void initialize(Context context) {
        this.context = context;
    }

    public Context getApplicationContext() {
        return context;
    }

}
