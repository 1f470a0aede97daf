/*
 * STAND-IN: the host's part of a phone under Robolectric. Bluetooth LE present, the adapter on,
 * the location permission granted, the app's own service bound for real, and the device id that
 * every phone has.
 */
package com.talbetix.hr_monitor.stubs;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class AHRMStandInPhone {

    /** Returns the phone's Bluetooth adapter, switched on. */
    public static BluetoothAdapter setUp() {
        System.setProperty("robolectric.bindRealServices", "true");
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1b2e7d4a60");
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }
}
