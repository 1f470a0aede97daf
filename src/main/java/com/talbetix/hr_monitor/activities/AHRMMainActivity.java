/*
 * Runs the main screen of a heart-rate strap monitor. It binds to a Bluetooth service, reacts to
 * that service's broadcasts, and pushes decoded readings into a pager adapter. On creation it
 * restores the recorded-file list from SharedPreferences and binds the service; once the service
 * initializes, startScanOrConnect either connects to the stored peripheral or offers pairing. Each
 * connection attempt is guarded by a timeout runnable that closes the link and schedules a retry,
 * and mSettingsMode suppresses automatic reconnection while a settings, strap or scan screen
 * started for a result is open. The same screen also shares recorded files and deletes files and
 * records on request.
 */
package com.talbetix.hr_monitor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.app.AHRMApplication;
import com.talbetix.hr_monitor.ble.AHRMBluetoothService;
import com.talbetix.hr_monitor.ble.AHRMGattAttributes;
import com.talbetix.hr_monitor.fragments.AHRMMainPagerAdapter;
import com.talbetix.hr_monitor.model.AHRMPeripheral;
import com.talbetix.hr_monitor.model.AHRMRecord;
import com.talbetix.hr_monitor.model.AHRMRecords;
import com.talbetix.hr_monitor.model.AHRMStrapData;
import com.talbetix.hr_monitor.model.AHRMStrapZones;
import com.talbetix.hr_monitor.storage.AHRMDataStorage;
import com.talbetix.hr_monitor.storage.AHRMFilesStorage;
import com.talbetix.hr_monitor.util.AHRMUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class AHRMMainActivity extends AppCompatActivity {
    /**
     * Derived from the runtime class's simple name and used only as the log tag.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Request codes let onActivityResult tell apart results from the settings screen (0), the
     * Bluetooth enable prompt (1) and the strap or scan screens (2).
     */
    private static final int REQUEST_PAIRING = 2;

    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Delay of 20000 ms (20 s) between a timed-out attempt and the next startConnect. Added to
     * TIMEOUT_CONNECT, one failed cycle lasts about 45 s.
     */
    private static final long RECONNECT_TIME = 20000;

    /**
     * A connection that has not reported success within 25000 ms (25 s) is closed by
     * timeoutConnect.
     */
    private static final long TIMEOUT_CONNECT = 25000;

    private static final int REQUEST_SETTINGS = 0;


    /**
     * Its icon shows the connection state and it hosts the spinner while connecting. It stays null
     * until onCreateOptionsMenu runs, so every use checks for null first.
     */
    @Nullable
    private MenuItem mConnectionMenuItem;

    /**
     * The connect/disconnect menu item, whose title changeConnectButton flips to match the service
     * state. It is null before the menu is inflated.
     */
    @Nullable
    private MenuItem mConnectItem;

    /**
     * Created with the activity on the thread that builds it. Both timeout runnables and the 2 s
     * reconnect after a disconnect are posted here, and prepareToDestroy clears every pending
     * callback.
     */
    private Handler mHandler = new Handler();

    /**
     * At most one progress dialog is kept; stopProgress dismisses it and resets this field to
     * null.
     */
    private AlertDialog mConnectionDialog;


    /**
     * Replaced with a new instance on every services-discovered broadcast. Battery reads and
     * heart-rate notifications are ignored until the first discovery sets it.
     */
    @Nullable
    private AHRMStrapData mStrapData;

    /**
     * Created lazily wherever it is first needed (settings result, decodeStrapData, showData), so
     * code that uses it checks for null and creates it.
     */
    private AHRMStrapZones mStrapZones;


    /**
     * True while a screen started for a result may change settings or pairing, and also when
     * services are discovered with no stored peripheral. While it is set, discovered services do
     * not trigger setupConnection and disconnects schedule no reconnect. onActivityResult clears
     * it for the settings and pairing request codes.
     */
    private boolean mSettingsMode;

    /**
     * Holds the three lists of log, RR log and PDF files. It is saved as JSON under kFileStorage
     * and replaced each time restoreAppData runs.
     */
    private AHRMFilesStorage filesStorage;

    /**
     * Registered in onCreate and unregistered in prepareToDestroy. It dispatches on the action
     * string, and each action handled here must also be added in makeIntentFilter.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talbetix.hr_monitor.ACTION_DATA_CHANGED".equals(action)) {
                String key = intent.getStringExtra("com.talbetix.hr_monitor.ACTION_DATA_CHANGED");
                // A change to max HR or to any of the four zone keys redraws the bar zones; other
                // keys are ignored.
                switch (key) {
                    case "MAX_HR_KEY":
                        updateMaxHr();
                        break;
                    case "ZONE1_KEY":
                    case "ZONE2_KEY":
                    case "ZONE3_KEY":
                    case "ZONE4_KEY":
                        updateBarZones();
                        break;
                }
            } else if ("com.talbetix.hr_monitor.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Each discovery starts from empty strap data, so readings from an earlier link do
                // not carry over into the new one.
                mStrapData = new AHRMStrapData();
                if (mSettingsMode) {
                    return;
                }

                // With no peripheral stored under PERIPHERAL_KEY, the activity enters settings
                // mode, so a later disconnect does not start an automatic reconnect loop.
                AHRMPeripheral peripheral = (AHRMPeripheral) AHRMDataStorage.restoreData("PERIPHERAL_KEY");
                if (peripheral == null) {
                    mSettingsMode = true;
                    return;
                }
                // Connection setup is finished by the service only after its services are known.
                if (mBluetoothLeService != null)
                    mBluetoothLeService.setupConnection();
            } else if ("com.talbetix.hr_monitor.ACTION_DID_READ_CHARACTERISTIC".equals(action)) {
                String characteristicUUID = intent.getStringExtra("kCharacteristicUUID");
                byte[] value = intent.getByteArrayExtra("kCharacteristicData");
                switch (characteristicUUID) {
                    case AHRMGattAttributes.BATTERY_LEVEL:
                        // The first byte is masked with 0xFF to read it as unsigned, so a byte
                        // 0x64 gives a battery level of 100. A null or empty value throws inside
                        // the try, and the battery level is then left unchanged.
                        try {
                            if (mStrapData != null)
                                mStrapData.setBattery(value[0] & 0xFF);
                        } catch (Exception ignored) {
                        }
                        break;
                }
            } else if ("com.talbetix.hr_monitor.ACTION_CONNECT_SUCCESSFUL".equals(action)) {
                onConnected();
            } else if ("com.talbetix.hr_monitor.ACTION_DEVICE_DISCONNECTED".equals(action)) {
                // On any disconnect the button and icon are refreshed and the adapter's data is
                // reset. Outside settings mode a new connect attempt follows after 2000 ms.
                changeConnectButton();
                showConnectedStrap(false);
                if (mSettingsMode) {
                    return;
                }
                mHandler.postDelayed(() -> startConnect(), 2000);
                Toast.makeText(AHRMMainActivity.this, getString(R.string.device_terminated), Toast.LENGTH_SHORT).show();
            } else if ("com.talbetix.hr_monitor.ACTION_DID_NOTIFY_CHARACTERISTIC".equals(action)) {
                String characteristicUUID = intent.getStringExtra("kCharacteristicUUID");
                byte[] value = intent.getByteArrayExtra("kCharacteristicData");
                // Only non-empty notifications from the heart-rate measurement characteristic
                // reach the decoder.
                if (value != null && value.length > 0) {
                    if (characteristicUUID.equals(AHRMGattAttributes.HR_MEASUREMENT))
                        decodeStrapData(value);
                }
            } else if ("com.talbetix.hr_monitor.ACTION_FILES_CHANGED".equals(action)) {
                // Reloads the file lists from preferences so this activity uses the list as
                // currently saved instead of its in-memory copy.
                restoreAppData();
            } else if ("com.talbetix.hr_monitor.ACTION_FILES_DELETE".equals(action)) {
                // The broadcast carries a JSON array of File objects in delete_list and a JSON
                // record in kRecord. Either may decode to null, and removeFiles handles both cases
                // before the adapter reloads its records.
                Gson gson = new Gson();
                String lists = intent.getStringExtra("delete_list");
                Type listType = new TypeToken<ArrayList<File>>() {
                }.getType();
                ArrayList<File> files = gson.fromJson(lists, listType);
                lists = intent.getStringExtra("kRecord");
                AHRMRecord record = gson.fromJson(lists, AHRMRecord.class);
                removeFiles(files, record);
                if (mMainPagerAdapter != null)
                    mMainPagerAdapter.updateRecords();
            }
        }
    };

    /**
     * Deletes only files still listed in filesStorage, skipping nulls and unknown paths, then
     * saves the shortened lists. The record is removed from the list under RECORDS_KEY by equality
     * and the list is stored back. A null or empty file list skips the file part, but the record
     * is still processed.
     */
    private void removeFiles(ArrayList<File> list, AHRMRecord record) {
        if (list != null && !list.isEmpty()) {
            for (File file : list) {
                if (file == null || !isStoredFile(file))
                    continue;
                Log.d(TAG, "Remove:  " + file.getAbsolutePath());
                Log.d(TAG, "Success: " + file.delete());
                // Deletes the file on disk first, then drops it from the storage lists; both
                // results are only logged, so a failed delete still goes on to the next file.
                Log.d(TAG, "Find: " + filesStorage.delete(file));
            }
            storeAppData();
        }
        if (record == null)
            return;
        AHRMRecords records = (AHRMRecords) AHRMDataStorage.restoreData("RECORDS_KEY");
        if (records == null)
            return;
        if (records.getRecords().isEmpty())
            return;
        Log.d(TAG, "Remove record: " + records.getRecords().remove(record));
        AHRMDataStorage.storeData(records, "RECORDS_KEY");
    }

    /**
     * Membership uses List.contains, and File.equals compares paths, so a File built from the same
     * path matches a listed one.
     */
    private boolean isStoredFile(File file) {
        return filesStorage.getLogFilesList().contains(file)
                || filesStorage.getLogRRFilesList().contains(file)
                || filesStorage.getPdfFilesList().contains(file);
    }

    /**
     * Set in onServiceConnected and cleared when the service dies; it is null before binding
     * completes, so every caller checks for null.
     */
    private AHRMBluetoothService mBluetoothLeService;

    private ServiceConnection mServiceConnection;

    /**
     * Lists exactly the actions the receiver branches on.
     */
    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talbetix.hr_monitor.ACTION_DATA_CHANGED");
        intentFilter.addAction("com.talbetix.hr_monitor.ACTION_FILES_CHANGED");
        intentFilter.addAction("com.talbetix.hr_monitor.ACTION_FILES_DELETE");
        intentFilter.addAction("com.talbetix.hr_monitor.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.talbetix.hr_monitor.ACTION_DEVICE_DISCONNECTED");
        intentFilter.addAction("com.talbetix.hr_monitor.ACTION_CONNECT_SUCCESSFUL");
        intentFilter.addAction("com.talbetix.hr_monitor.ACTION_DID_READ_CHARACTERISTIC");
        intentFilter.addAction("com.talbetix.hr_monitor.ACTION_DID_NOTIFY_CHARACTERISTIC");
        return intentFilter;
    }

    /**
     * Order matters here: the adapter must exist before initAppState, because updateBarZones uses
     * it, and file storage is restored before anything reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_pager);
        mMainPagerAdapter = new AHRMMainPagerAdapter(getSupportFragmentManager());
        restoreAppData();
        initAppState();
        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(mMainPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Moves the page indicator dots to match the newly selected page.
                changePanelPoint(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Registered with the app's broadcast permission, so only senders holding
        // AHRMApplication.BROADCAST_PERMISSION reach this receiver.
        registerReceiver(mGattUpdateReceiver, makeIntentFilter(), AHRMApplication.BROADCAST_PERMISSION, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Both items are cached so connection callbacks can later change the title, icon and
        // action view.
        mConnectionMenuItem = menu.findItem(R.id.action_connection);
        mConnectItem = menu.findItem(R.id.action_connect);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_connect) {
            processConnectAction();
            return true;
        } else if (id == R.id.action_connection) {
            // Settings mode is set before the strap screen opens, so a disconnect while it is
            // showing does not trigger a reconnect; REQUEST_PAIRING clears the mode again.
            mSettingsMode = true;
            startActivityForResult(new Intent(this, AHRMStrapActivity.class), REQUEST_PAIRING);
            return true;
        } else if (id == R.id.action_share) {
            shareFiles();
            return true;
        } else if (id == R.id.action_settings) {
            // Same guard for the settings screen; its result also recalculates the zones.
            mSettingsMode = true;
            startActivityForResult(new Intent(this, AHRMSettingsActivity.class), REQUEST_SETTINGS);
            return true;
        } else if (id == R.id.action_help) {
            Intent help = new Intent(this, AHRMHelpActivity.class);
            startActivity(help);
            return true;
        } else if (id == R.id.action_about) {
            // builder.show() creates the dialog and shows it. The message view exists only after
            // that, which is why it is looked up afterwards to center the text.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.about);
            builder.setMessage(AHRMUtil.aboutInfo());
            builder.setPositiveButton(android.R.string.ok, null);
            AlertDialog alertDialog = builder.show();
            TextView alertTextView = alertDialog.findViewById(android.R.id.message);
            if (alertTextView != null)
                alertTextView.setGravity(Gravity.CENTER);
            alertDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from settings leaves settings mode and recalculates the zones, creating them
        // first if no reading has arrived yet.
        if (requestCode == REQUEST_SETTINGS) {
            mSettingsMode = false;
            if (mStrapZones == null)
                mStrapZones = new AHRMStrapZones(this);
            mStrapZones.recalculate();
        } else if (requestCode == REQUEST_PAIRING) {
            mSettingsMode = false;
        } else if (requestCode == REQUEST_ENABLE_BT) {
            // If the user enables Bluetooth, the scan or connect flow is retried; if they refuse,
            // the activity finishes.
            if (resultCode == Activity.RESULT_OK) {
                startScanOrConnect();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // File storage is saved every time the activity stops, so deletions and additions survive
        // the process being killed.
        storeAppData();
    }

    @Override
    public void onBackPressed() {
        // Back only leaves the activity after the user confirms the exit dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.exit)
                .setMessage(R.string.exit_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    AHRMMainActivity.super.onBackPressed();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onDestroy() {
        // The service link, receiver, dialog and handler callbacks are released before the
        // superclass tears the activity down.
        prepareToDestroy();
        super.onDestroy();
    }

    /**
     * Called on the connect-success broadcast. It removes both pending runnables so the timeout
     * cannot close a link that has already succeeded, then shows the connected state.
     */
    public void onConnected() {
        stopProgress();
        mHandler.removeCallbacks(timeoutConnect);
        mHandler.removeCallbacks(reconnectTimeout);
        changeConnectButton();
        showConnectedStrap(true);
    }

    private void initServiceConnection() {
        Log.i(TAG, "Start init BluetoothLeService");
        // The binder is cast to the service's LocalBinder, so this only works with the in-process
        // service bound below.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mBluetoothLeService = ((AHRMBluetoothService.LocalBinder) service).getService();
                Log.i(TAG, "BluetoothLeService initialized!");
                // Automatically connects to the device upon successful start-up
                // initialization.
                if (!mBluetoothLeService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                    return;
                }
                // Scanning or connecting starts only after initialize() returns true; on failure
                // nothing further happens and the link state is never shown as connected.
                serviceReady();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBluetoothLeService = null;
                Log.e(TAG, "BluetoothLeService has been killed!");
            }
        };

        Intent gattServiceIntent = new Intent(this, AHRMBluetoothService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The callbacks above arrive
        // later, so mBluetoothLeService is still null when onCreate returns.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    private void restoreAppData() {
        // The preferences file is named after the app_name string; storeAppData writes to the same
        // file and key.
        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        String fs = sp.getString("kFileStorage", null);

        Gson gson = new Gson();
        // Gson returns null for a null string, so a first launch with nothing saved falls through
        // to a new empty storage.
        filesStorage = gson.fromJson(fs, AHRMFilesStorage.class);

        if (filesStorage == null)
            filesStorage = new AHRMFilesStorage();
    }

    private void storeAppData() {
        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();

        // The whole storage, including its three file lists, is written as one JSON string.
        String fs = new Gson().toJson(filesStorage);

        spe.putString("kFileStorage", fs);

        spe.apply();
    }


    /**
     * Created in onCreate before anything else uses it; the update methods below call it without a
     * null check.
     */
    private AHRMMainPagerAdapter mMainPagerAdapter;


    private void initAppState() {
        initServiceConnection();
        updateBarZones();
    }

    /**
     * Redraws the zone bars and notifies the pager so visible pages refresh.
     */
    private void updateBarZones() {
        mMainPagerAdapter.updateBarZones();
        mMainPagerAdapter.notifyDataSetChanged();

    }

    private void updateMaxHr() {
        updateBarZones();
    }

    private void serviceReady() {
        startScanOrConnect();
    }

    /**
     * Returns early if Bluetooth is unavailable or disabled. An enable prompt brings control back
     * here through onActivityResult.
     */
    private void startScanOrConnect() {
        if (!checkBluetooth()) return;

        AHRMPeripheral peripheral = (AHRMPeripheral) AHRMDataStorage.restoreData("PERIPHERAL_KEY");
        if (peripheral != null) {
            startConnect();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.no_device_title)
                    .setMessage(R.string.no_device)
                    .setPositiveButton(R.string.pair, (dialog, which) -> {
                        // The scan screen uses REQUEST_PAIRING, so returning from it clears
                        // settings mode.
                        mSettingsMode = true;
                        startActivityForResult(new Intent(this, AHRMScanActivity.class), REQUEST_PAIRING);
                    })
                    .setNegativeButton(R.string.cancel, null).show();
        }
    }

    private void startActionBarProgress() {
        if (mConnectionMenuItem != null) {
            ProgressBar spinner = new ProgressBar(this);
            // Sets a 30 dp by 30 dp indeterminate spinner, tinted white, as the connection item's
            // action view until stopProgress removes it.
            spinner.setLayoutParams(new LinearLayout.LayoutParams(AHRMUtil.dpToPx(30), AHRMUtil.dpToPx(30)));
            spinner.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_IN);
            mConnectionMenuItem.setActionView(spinner);
        }
    }

    private void startDialogProgress(String message, @NonNull DialogInterface.OnCancelListener listener) {
        // No dialog is shown once the activity is finishing. Any previous dialog is dismissed
        // first, so only one is ever open.
        if (!isFinishing()) {
            stopProgress();
            mConnectionDialog = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setOnCancelListener(listener)
                    .show();
        }
    }

    private void stopProgress() {
        if (mConnectionDialog != null) {
            mConnectionDialog.dismiss();
            mConnectionDialog = null;
        }
        if (mConnectionMenuItem != null) {
            mConnectionMenuItem.setActionView(null);
        }
    }

    private void processConnectAction() {
        // Toggles the link: a connected service is closed, otherwise a connection is started. The
        // button and icon are then refreshed from the current state, which still reads as
        // disconnected until onConnected runs.
        if (mBluetoothLeService != null && mBluetoothLeService.isConnected()) {
            cancelConnect();
        } else {
            startScanOrConnect();
        }
        changeConnectButton();
        showConnectedStrap(mBluetoothLeService != null && mBluetoothLeService.isConnected());
    }

    private void startConnect() {
        if (!checkBluetooth()) return;

        AHRMPeripheral peripheral = (AHRMPeripheral) AHRMDataStorage.restoreData("PERIPHERAL_KEY");

        if (peripheral == null) {
            Toast.makeText(this, getString(R.string.no_device), Toast.LENGTH_SHORT).show();
            return;
        }

        // Clears pending runnables first, so only one timeout or retry chain is ever queued.
        mHandler.removeCallbacks(timeoutConnect);
        mHandler.removeCallbacks(reconnectTimeout);

        // Spinner, dialog and timeout are set up only when the service accepts the connect call.
        // Cancelling the dialog aborts the attempt. For example, an attempt at 0 s times out at 25
        // s and retries at 45 s.
        if ((mBluetoothLeService != null) && (mBluetoothLeService.connect(peripheral.getAddress()))) {
            startActionBarProgress();
            startDialogProgress(getString(R.string.connecting), dialog -> cancelConnect());

            mHandler.postDelayed(timeoutConnect, TIMEOUT_CONNECT);

        } else
            Toast.makeText(this, getString(R.string.device_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes only the timeout runnable, then hides progress and closes the service connection.
     */
    private void cancelConnect() {
        mHandler.removeCallbacks(timeoutConnect);
        stopProgress();
        if (mBluetoothLeService != null)
            mBluetoothLeService.close();
    }


    private void prepareToDestroy() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }

        // The receiver is unregistered before clearing callbacks, so no broadcast can post new
        // work after removeCallbacksAndMessages.
        unregisterReceiver(mGattUpdateReceiver);
        stopProgress();
        mHandler.removeCallbacksAndMessages(null);

        unbindService(mServiceConnection);
    }


    /**
     * Decodes the heart rate, updates the zone statistics, refreshes the UI, then passes the heart
     * rate and its percent of max HR to the service. Packets arriving before services are
     * discovered are dropped.
     */
    private void decodeStrapData(byte[] value) {
        int hr = 0;
        if (mStrapData != null) {
            hr = mStrapData.decodeHRMeasurementPackage(value);
            if (mStrapZones == null)
                mStrapZones = new AHRMStrapZones(this);

            mStrapZones.addDataAndCalculate(hr);

            showData();

            if (mBluetoothLeService != null) {
                int max_hr = (int) (AHRMDataStorage.restoreData("MAX_HR_KEY"));
                int percent;
                // Percent is the heart rate over max HR times 100, rounded: 150 over 190 gives
                // 78.95, which rounds to 79. A max of 0 gives 0 instead of dividing by zero.
                if (max_hr != 0) {
                    percent = (int) Math.round((double) hr / max_hr * 100.f);
                } else {
                    percent = 0;
                }
                mBluetoothLeService.updateHR(hr, percent, mStrapZones);
            }
        }
    }

    /**
     * Short data is shown only once strap data exists, but the pager is notified either way.
     */
    private void showData() {
        if (mStrapZones == null)
            mStrapZones = new AHRMStrapZones(this);
        if (mStrapData != null)
            mMainPagerAdapter.showShortData(mStrapData, mStrapZones);
        mMainPagerAdapter.notifyDataSetChanged();
    }

    private void changeConnectButton() {
        if (mConnectItem == null) return;
        // Without a bound service the title always reads connect.
        if (mBluetoothLeService == null) {
            mConnectItem.setTitle(R.string.connect);
            return;
        }

        mConnectItem.setTitle(mBluetoothLeService.isConnected() ? R.string.disconnect : R.string.connect);
    }

    /**
     * Connected sets the connect icon, but only while the service is bound. Disconnected clears
     * the adapter's data and sets the disconnect icon. In both cases the adapter's connected flag
     * is updated at the end.
     */
    private void showConnectedStrap(boolean isConnected) {
        if (isConnected) {
            if (mBluetoothLeService == null) {
                return;
            }

            if (mConnectionMenuItem != null)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    mConnectionMenuItem.setIcon(getDrawable(R.mipmap.ic_connect));
                else
                    mConnectionMenuItem.setIcon(getResources().getDrawable(R.mipmap.ic_connect));

        } else {
            mMainPagerAdapter.resetData();
            mMainPagerAdapter.notifyDataSetChanged();

            if (mConnectionMenuItem != null)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    mConnectionMenuItem.setIcon(getDrawable(R.mipmap.ic_disconnect));
                else
                    mConnectionMenuItem.setIcon(getResources().getDrawable(R.mipmap.ic_disconnect));

        }
        mMainPagerAdapter.setConnected(isConnected);
    }

    /**
     * Fires when a connection has not succeeded within TIMEOUT_CONNECT. It closes the attempt and
     * schedules reconnectTimeout, which restarts startConnect, forming the retry loop.
     */
    private final Runnable timeoutConnect = new Runnable() {
        @Override
        public void run() {
            stopProgress();
            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
            mHandler.postDelayed(reconnectTimeout, RECONNECT_TIME);
        }
    };

    /**
     * A method reference, so removeCallbacks matches this same instance each time.
     */
    private final Runnable reconnectTimeout = this::startConnect;


    private void shareFiles() {
        final List<File> logFile = filesStorage.getLogFilesList();
        final List<File> logRRFile = filesStorage.getLogRRFilesList();
        final List<File> pdfFile = filesStorage.getPdfFilesList();

        // Sharing requires all three lists to be non-empty; if any one is empty, only a toast is
        // shown.
        if (logFile.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_no_any_files), Toast.LENGTH_LONG).show();
            return;
        }

        if (logRRFile.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_no_any_files), Toast.LENGTH_LONG).show();
            return;
        }

        if (pdfFile.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_no_any_files), Toast.LENGTH_LONG).show();
            return;
        }

        // Midnight at the start of today in the device's time zone, used as the cutoff for the
        // time-window options.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long calendarMLS = calendar.getTimeInMillis();
        Log.i(TAG, "Start of day: " + calendarMLS);



        final ArrayList<Uri> uris = new ArrayList<>();
        String dialogItems[] = new String[] {
                getResources().getString(R.string.dialog_select_files),
                getResources().getString(R.string.dialog_upload_last),
                getResources().getString(R.string.dialog_upload_last_day),
                getResources().getString(R.string.dialog_upload_last_week),
                getResources().getString(R.string.dialog_upload_last_month),
                getResources().getString(R.string.dialog_upload_last_all) };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_upload_title))
                .setItems(dialogItems, (dialog, which) -> {
                    // Option 0 opens the file picker and shares nothing here.
                    if (which == 0) {
                        startActivity(new Intent(AHRMMainActivity.this, AHRMSelectFilesActivity.class));
                        return;
                    }
                    if (which == 1) {
                        // Option 1 shares the last entry of each list, one file of each kind.
                        uris.add(FileProvider.getUriForFile(this, "com.talbetix.hr_monitor.fileprovider", logFile.get(logFile.size() - 1)));
                        uris.add(FileProvider.getUriForFile(this, "com.talbetix.hr_monitor.fileprovider", logRRFile.get(logRRFile.size() - 1)));
                        uris.add(FileProvider.getUriForFile(this, "com.talbetix.hr_monitor.fileprovider", pdfFile.get(pdfFile.size() - 1)));
                    } else if (which == 5) {
                        for (File file : logFile) {
                            uris.add(FileProvider.getUriForFile(this, "com.talbetix.hr_monitor.fileprovider", file));
                        }
                        for (File file : logRRFile) {
                            uris.add(FileProvider.getUriForFile(this, "com.talbetix.hr_monitor.fileprovider", file));
                        }
                        for (File file : pdfFile) {
                            uris.add(FileProvider.getUriForFile(this, "com.talbetix.hr_monitor.fileprovider", file));
                        }
                    } else {
                        // Options 2 to 4 walk reversed copies from the list end and stop at the
                        // first file older than the cutoff. This assumes each list is ordered
                        // oldest first by modification time.
                        List<File> newestLogFiles = new ArrayList<>(logFile);
                        List<File> newestLogRRFiles = new ArrayList<>(logRRFile);
                        List<File> newestPdfFiles = new ArrayList<>(pdfFile);
                        Collections.reverse(newestLogFiles);
                        Collections.reverse(newestLogRRFiles);
                        Collections.reverse(newestPdfFiles);
                        long calendarMills = 0;
                        switch (which) {
                            case 2:
                                calendarMills = calendarMLS;
                                break;
                            case 3:
                                // For example, option 3 uses midnight today minus
                                // AHRMUtil.ONE_WEEK, so files modified since then are included.
                                calendarMills = calendarMLS - AHRMUtil.ONE_WEEK;
                                break;
                            case 4:
                                calendarMills = calendarMLS - AHRMUtil.ONE_MONTH;
                                break;
                        }
                        for (File file : newestLogFiles) {
                            if (file.lastModified() >= calendarMills) {
                                uris.add(FileProvider.getUriForFile(this, "com.talbetix.hr_monitor.fileprovider", file));
                            } else {
                                break;
                            }
                        }
                        for (File file : newestLogRRFiles) {
                            if (file.lastModified() >= calendarMills) {
                                uris.add(FileProvider.getUriForFile(this, "com.talbetix.hr_monitor.fileprovider", file));
                            } else {
                                break;
                            }
                        }
                        for (File file : newestPdfFiles) {
                            if (file.lastModified() >= calendarMills) {
                                uris.add(FileProvider.getUriForFile(this, "com.talbetix.hr_monitor.fileprovider", file));
                            } else {
                                break;
                            }
                        }
                    }
                    if (!uris.isEmpty()) {
                        // Sends every collected content URI from the app's FileProvider authority
                        // in one ACTION_SEND_MULTIPLE chooser with a wildcard type.
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        shareIntent.setType("*/*");
                        startActivity(Intent.createChooser(shareIntent, "Upload files ..."));
                    } else {
                        Toast.makeText(this, getString(R.string.toast_no_any_files), Toast.LENGTH_LONG).show();
                    }
                });
        builder.create().show();
    }

    /**
     * Page 0 highlights the first dot and page 1 the second; page 2 unselects both, and any other
     * page leaves them unchanged.
     */
    private void changePanelPoint(int page) {
        switch (page) {
            case 0:
                View firstPoint = findViewById(R.id.point_first);
                View secondPoint = findViewById(R.id.point_second);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    firstPoint.setBackground(getDrawable(R.drawable.point_selected));
                    secondPoint.setBackground(getDrawable(R.drawable.point_unselected));
                } else {
                    firstPoint.setBackground(getResources().getDrawable(R.drawable.point_selected));
                    secondPoint.setBackground(getResources().getDrawable(R.drawable.point_unselected));
                }
                break;
            case 1:
                firstPoint = findViewById(R.id.point_first);
                secondPoint = findViewById(R.id.point_second);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    secondPoint.setBackground(getDrawable(R.drawable.point_selected));
                    firstPoint.setBackground(getDrawable(R.drawable.point_unselected));
                } else {
                    secondPoint.setBackground(getResources().getDrawable(R.drawable.point_selected));
                    firstPoint.setBackground(getResources().getDrawable(R.drawable.point_unselected));
                }
                break;
            case 2:
                firstPoint = findViewById(R.id.point_first);
                secondPoint = findViewById(R.id.point_second);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    firstPoint.setBackground(getDrawable(R.drawable.point_unselected));
                    secondPoint.setBackground(getDrawable(R.drawable.point_unselected));
                } else {
                    firstPoint.setBackground(getResources().getDrawable(R.drawable.point_unselected));
                    secondPoint.setBackground(getResources().getDrawable(R.drawable.point_unselected));
                }
                break;
        }
    }


    /**
     * Returns true only if the device supports BLE, has an adapter, and Bluetooth is on. When
     * Bluetooth is off it asks to enable it and returns false, and a later REQUEST_ENABLE_BT
     * result resumes the flow.
     */
    private boolean checkBluetooth() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getString(R.string.toast_ble_not_supported), Toast.LENGTH_SHORT).show();
            return false;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);

        if (bluetoothManager == null) {
            Toast.makeText(this, getString(R.string.toast_ble_not_supported), Toast.LENGTH_SHORT).show();
            return false;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.toast_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false;
        }
        return true;
    }

}
