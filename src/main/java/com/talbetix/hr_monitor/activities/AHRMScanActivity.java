/*
 * Pairs a chest strap. The user taps one of the LE devices found by the scan, and the bound
 * AHRMBluetoothService connects to it; its broadcasts then drive the rest. Services discovered
 * either starts pairing setup or refuses a device without heart rate. Each characteristic read
 * fills in the active peripheral's details. A successful connect stores that peripheral under
 * PERIPHERAL_KEY and finishes with RESULT_OK. The receiver acts only while the service is bound
 * and a connecting dialog is open, so a pairing the user cancelled ignores any broadcasts still in
 * flight.
 */
package com.talbetix.hr_monitor.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.app.AHRMApplication;
import com.talbetix.hr_monitor.ble.AHRMBluetoothService;
import com.talbetix.hr_monitor.ble.AHRMGattAttributes;
import com.talbetix.hr_monitor.model.AHRMPeripheral;
import com.talbetix.hr_monitor.storage.AHRMDataStorage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scans for LE devices and pairs the one the user taps: it connects, reads the device information
 * and stores the strap under PERIPHERAL_KEY once the service reports the connection complete.
 */
public class AHRMScanActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches before it starts the scan.
     */
    private static final int REQUEST_LOCATION = 1;

    /**
     * Set once bindService connects and cleared when the service goes away; pair and the receiver
     * both check it for null first.
     */
    private AHRMBluetoothService mBluetoothLeService;

    /**
     * Stays null when the system has no BluetoothManager, and startScan and stopScan then do
     * nothing.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Kept in step with mAdapter: each device is appended to both at once, so a list position is
     * also an index here.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();

    private ArrayAdapter<String> mAdapter;

    private AlertDialog mConnectionDialog;

    /**
     * Scan results can arrive off the main thread and repeat for each advertisement. Hopping to
     * the UI thread keeps the list and adapter on one thread, and contains, which compares devices
     * by address, keeps each device to one row.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = (device, rssi, scanRecord) -> runOnUiThread(() -> {
        if (!mDevices.contains(device)) {
            mDevices.add(device);
            mAdapter.add(device.getName() + "\n" + device.getAddress());
        }
    });

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((AHRMBluetoothService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Ignoring broadcasts without a service or a dialog means only a pairing started by pair, and
     * not cancelled, can store a strap or finish the screen.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (mBluetoothLeService == null || mConnectionDialog == null) {
                return;
            }
            if (AHRMBluetoothService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // A device with the heart rate service goes on to pairing setup. Any other device
                // is closed and the dialog dropped, leaving the scan screen open for another tap.
                if (mBluetoothLeService.isHRDevice()) {
                    mBluetoothLeService.setupPairing();
                } else {
                    mBluetoothLeService.close();
                    stopProgress();
                    Toast.makeText(AHRMScanActivity.this, getString(R.string.not_hr_device), Toast.LENGTH_SHORT).show();
                }
            } else if (AHRMBluetoothService.ACTION_DID_READ_CHARACTERISTIC.equals(action)) {
                readDeviceInfo(UUID.fromString(intent.getStringExtra(AHRMBluetoothService.kCharacteristicUUID)),
                        intent.getByteArrayExtra(AHRMBluetoothService.kCharacteristicData));
            } else if (AHRMBluetoothService.ACTION_CONNECT_SUCCESSFUL.equals(action)) {
                // By now readDeviceInfo has copied the device information into the active
                // peripheral, so the stored object carries those details.
                AHRMDataStorage.storeData(mBluetoothLeService.getActivePeripheral(), AHRMDataStorage.PERIPHERAL_KEY);
                stopProgress();
                AHRMScanActivity.this.setResult(RESULT_OK);
                finish();
            } else if (AHRMBluetoothService.ACTION_DEVICE_DISCONNECTED.equals(action)) {
                // A drop during pairing only closes the dialog and shows a toast; the list stays,
                // so the user can tap the device again.
                stopProgress();
                Toast.makeText(AHRMScanActivity.this, getString(R.string.device_failed), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.devicesListView);
        listView.setAdapter(mAdapter);
        // The position indexes mDevices, which shares its order with mAdapter.
        listView.setOnItemClickListener((parent, view, position, id) -> pair(mDevices.get(position)));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AHRMBluetoothService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(AHRMBluetoothService.ACTION_DID_READ_CHARACTERISTIC);
        intentFilter.addAction(AHRMBluetoothService.ACTION_CONNECT_SUCCESSFUL);
        intentFilter.addAction(AHRMBluetoothService.ACTION_DEVICE_DISCONNECTED);
        // Only senders holding AHRMApplication.BROADCAST_PERMISSION reach this receiver. It is
        // registered, and the service bound, before scanning starts. A tap that comes before the
        // bind completes gets the failure toast from pair.
        registerReceiver(mGattUpdateReceiver, intentFilter, AHRMApplication.BROADCAST_PERMISSION, null);
        bindService(new Intent(this, AHRMBluetoothService.class), mServiceConnection, BIND_AUTO_CREATE);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        // LE scan results need the location permission from Android 6 on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // If the request is granted, scanning starts from onRequestPermissionsResult instead.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        } else {
            startScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied request, or an empty result from a cancelled one, starts no scan, so the list
        // stays empty.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window goes. The receiver and binding are released to
        // match their setup in onCreate.
        stopScan();
        stopProgress();
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    private void startScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    private void stopScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private void pair(BluetoothDevice device) {
        // The scan stops before connecting, and it is not restarted if the connection fails.
        stopScan();
        // The dialog opens only after connect accepts the address; a missing service or a refused
        // connect just shows a toast.
        if (mBluetoothLeService == null || !mBluetoothLeService.connect(device.getAddress())) {
            Toast.makeText(this, getString(R.string.device_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        mConnectionDialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.connecting))
                .setOnCancelListener(dialog -> {
                    // Clearing the field before closing makes the receiver drop any later
                    // broadcasts from this attempt.
                    mConnectionDialog = null;
                    mBluetoothLeService.close();
                })
                .show();
    }

    /**
     * Safe to call more than once; with no dialog open it does nothing.
     */
    private void stopProgress() {
        if (mConnectionDialog != null) {
            mConnectionDialog.dismiss();
            mConnectionDialog = null;
        }
    }

    /**
     * Each value is decoded as UTF-8 text and stored by the UUID it came from. Other UUIDs, a null
     * value or no active peripheral leave the peripheral unchanged.
     */
    private void readDeviceInfo(UUID uuid, byte[] value) {
        AHRMPeripheral peripheral = mBluetoothLeService.getActivePeripheral();
        if (peripheral == null || value == null) {
            return;
        }
        String text = new String(value, StandardCharsets.UTF_8);
        if (AHRMGattAttributes.UUID_MANUFACTURE_NAME.equals(uuid)) {
            peripheral.setManufactureName(text);
        } else if (AHRMGattAttributes.UUID_MODEL_NUMBER.equals(uuid)) {
            peripheral.setModelNumber(text);
        } else if (AHRMGattAttributes.UUID_SERIAL_NUMBER.equals(uuid)) {
            peripheral.setSerialNumber(text);
        } else if (AHRMGattAttributes.UUID_FIRMWARE_REV.equals(uuid)) {
            peripheral.setFirmwareRevision(text);
        } else if (AHRMGattAttributes.UUID_HARDWARE_REV.equals(uuid)) {
            peripheral.setHardwareRevision(text);
        }
    }
}
