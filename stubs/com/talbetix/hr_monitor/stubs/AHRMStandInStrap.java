/*
 * STAND-IN: a heart-rate chest strap, a Bluetooth LE device, on Robolectric's Bluetooth shadows.
 * It is not the real strap: it answers LE scans while the app scans, serves Heart Rate (0x180D),
 * Battery (0x180F) and Device Information (0x180A) when the app connects, and once the app turns
 * heart-rate notifications on it sends one Heart Rate Measurement packet a second of the main
 * looper's clock, encoded per the Bluetooth format from the rates it is given.
 */
package com.talbetix.hr_monitor.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.talbetix.hr_monitor.ble.AHRMGattAttributes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class AHRMStandInStrap {

    public static final String MANUFACTURER = "Stand-in Sensors";
    public static final String MODEL = "HRS-1";
    public static final String SERIAL = "0042";
    public static final String FIRMWARE = "1.2.3";
    public static final String HARDWARE = "rev B";
    public static final int BATTERY = 87;

    private final String mName;
    private final String mAddress;
    private final boolean mHeartRateService;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mAdapter;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mMeasurement;
    private int[] mRates = {72};
    private int mNextRate;
    private UUID mUnreadable;

    public AHRMStandInStrap(String name, String address, boolean heartRateService) {
        mName = name;
        mAddress = address;
        mHeartRateService = heartRateService;
    }

    public String getName() {
        return mName;
    }

    /** The rates the packets carry, in turn; the last one repeats. */
    public void setHeartRates(int... rates) {
        mRates = rates;
        mNextRate = 0;
    }

    /** A characteristic this strap does not let the phone read; the phone's stack refuses the read. */
    public void setUnreadable(UUID characteristic) {
        mUnreadable = characteristic;
    }

    /** Comes into range of the adapter: answers its LE scans and its connections. */
    public void inRange(BluetoothAdapter adapter) {
        mAdapter = adapter;
        mDevice = adapter.getRemoteDevice(mAddress);
        shadowOf(mDevice).setName(mName);
        shadowOf(mDevice).setGattConnectionInterceptor(this::serve);
        mHandler.post(mAdvertise);
    }

    /** Drops the link as a strap out of reach would; the app may connect again. */
    public void dropLink() {
        mHandler.removeCallbacks(mNotify);
        if (mGatt != null) {
            shadowOf(mGatt).notifyDisconnection(mAddress);
            mGatt = null;
        }
    }

    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(mAdapter).getLeScanCallbacks()) {
                callback.onLeScan(mDevice, -60, new byte[0]);
            }
            mHandler.postDelayed(this, 500);
        }
    };

    private void serve(BluetoothGatt gatt) {
        mGatt = gatt;
        if (mHeartRateService) {
            BluetoothGattService heartRate = new BluetoothGattService(AHRMGattAttributes.UUID_HR_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            mMeasurement = new BluetoothGattCharacteristic(AHRMGattAttributes.UUID_HR_MEASUREMENT,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            mMeasurement.addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString(AHRMGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            heartRate.addCharacteristic(mMeasurement);
            shadowOf(gatt).addDiscoverableService(heartRate);
            shadowOf(gatt).allowCharacteristicNotification(mMeasurement);
        }
        BluetoothGattService battery = new BluetoothGattService(AHRMGattAttributes.UUID_BATTERY_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(readable(AHRMGattAttributes.UUID_BATTERY_LEVEL, new byte[]{(byte) BATTERY}));
        shadowOf(gatt).addDiscoverableService(battery);

        BluetoothGattService info = new BluetoothGattService(AHRMGattAttributes.UUID_DEVICE_INFO,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(AHRMGattAttributes.UUID_MANUFACTURE_NAME, text(MANUFACTURER)));
        info.addCharacteristic(readable(AHRMGattAttributes.UUID_MODEL_NUMBER, text(MODEL)));
        info.addCharacteristic(readable(AHRMGattAttributes.UUID_SERIAL_NUMBER, text(SERIAL)));
        info.addCharacteristic(readable(AHRMGattAttributes.UUID_FIRMWARE_REV, text(FIRMWARE)));
        info.addCharacteristic(readable(AHRMGattAttributes.UUID_HARDWARE_REV, text(HARDWARE)));
        shadowOf(gatt).addDiscoverableService(info);

        mHandler.post(() -> shadowOf(gatt).notifyConnection(mAddress));
        mHandler.removeCallbacks(mNotify);
        mHandler.postDelayed(mNotify, 1000);
    }

    /** One packet a second while the app has notifications on and the link is up. */
    private final Runnable mNotify = new Runnable() {
        @Override
        public void run() {
            if (mGatt == null || shadowOf(mGatt).isClosed()) {
                return;
            }
            BluetoothGattDescriptor config = mMeasurement == null ? null
                    : mMeasurement.getDescriptor(UUID.fromString(AHRMGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            if (config != null && Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                int rate = mRates[Math.min(mNextRate++, mRates.length - 1)];
                mMeasurement.setValue(measurement(rate));
                shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, mMeasurement);
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Flags, the rate as uint8 (uint16 above 255, flag bit 0), then one RR interval in 1/1024 s
     * derived from the rate (flag bit 4). A rate of 0, a strap without skin contact, has no RR.
     */
    private static byte[] measurement(int rate) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        int flags = (rate > 255 ? 0x01 : 0) | (rate > 0 ? 0x10 : 0);
        packet.write(flags);
        packet.write(rate & 0xFF);
        if (rate > 255) {
            packet.write(rate >> 8);
        }
        if (rate > 0) {
            int rr = Math.round(60f / rate * 1024f);
            packet.write(rr & 0xFF);
            packet.write(rr >> 8);
        }
        return packet.toByteArray();
    }

    private BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                uuid.equals(mUnreadable) ? 0 : BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
