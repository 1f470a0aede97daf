/*
 * Runs a bound Android service that holds one Bluetooth LE GATT connection to a heart-rate
 * peripheral and reports what it learns to the app as broadcast Intents. connect opens the link,
 * and the GATT callback then reads RSSI and discovers services. setupConnection or setupPairing
 * fill mGattQueue with steps that run one at a time through mHandler, and the read, write and
 * descriptor-write callbacks each pull the next step. mBusy stops a read from starting while
 * another is pending. close tears down the queue, the foreground notification and the GATT handle
 * together, and while setup has completed the service stays in the foreground, with updateHR
 * redrawing its notification.
 */
package com.talbetix.hr_monitor.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.activities.AHRMMainActivity;
import com.talbetix.hr_monitor.model.AHRMPeripheral;
import com.talbetix.hr_monitor.model.AHRMStrapZones;
import com.talbetix.hr_monitor.util.AHRMLocale;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class AHRMBluetoothService extends Service {

	public static final String PACKAGE = "com.talbetix.hr_monitor.";

	/**
	 * Receivers tell events apart by these action strings; the k* keys below say where each
	 * payload sits in the Intent extras.
	 */
	public static final String ACTION_DEVICE_CLOSE = PACKAGE + "ACTION_DEVICE_CLOSE";
	public static final String ACTION_DEVICE_CONNECTING = PACKAGE + "ACTION_DEVICE_CONNECTING";
	public static final String ACTION_DEVICE_DISCONNECTED = PACKAGE + "ACTION_DEVICE_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = PACKAGE + "ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DID_READ_CHARACTERISTIC = PACKAGE + "ACTION_DID_READ_CHARACTERISTIC";
	public static final String ACTION_DID_WRITE_CHARACTERISTIC = PACKAGE + "ACTION_DID_WRITE_CHARACTERISTIC";
	public static final String ACTION_DID_WRITE_DESCRIPTOR = PACKAGE + "ACTION_DID_WRITE_DESCRIPTOR";
	public static final String ACTION_DID_NOTIFY_CHARACTERISTIC = PACKAGE + "ACTION_DID_NOTIFY_CHARACTERISTIC";
	public static final String ACTION_CONNECT_SUCCESSFUL = PACKAGE + "ACTION_CONNECT_SUCCESSFUL";
	public static final String ACTION_RSSI_UPDATE = PACKAGE + "ACTION_RSSI_UPDATE";

	public static final String ACTION_GATT_OPERATION_FAILED = PACKAGE + "ACTION_GATT_OPERATION_FAILED";

	/**
	 * The UUID travels as a string and the raw value as a byte array, while kIntegerData carries
	 * int payloads such as the RSSI reading.
	 */
	public static final String kCharacteristicData = "kCharacteristicData";
	public static final String kCharacteristicUUID = "kCharacteristicUUID";
	public static final String kIntegerData = "kIntegerData";

	/**
	 * mConnectionState becomes CONNECTING in connect, reaches CONNECTED only when the setup queue
	 * runs connectSuccessful, and returns to DISCONNECTED in close.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	private static final String CHANNEL_ID = "hr_notify";
	
	private final String TAG = getClass().getSimpleName();

	/**
	 * One notification ID is shared by startForeground and updateHR, so each heart-rate update
	 * replaces the foreground notification instead of adding a second one.
	 */
	private final int ID_PROCESS = 966996;

	private int mConnectionState = STATE_DISCONNECTED;

	private BluetoothGatt mBluetoothGatt;

	/**
	 * Set before a characteristic read starts and cleared in the GATT callbacks; volatile because
	 * those callbacks run on a thread other than mHandler's, where the queued steps read it.
	 */
	private volatile boolean mBusy = false;

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Rebuilt on every connect from the device name and address; close does not clear it, so
	 * getActivePeripheral still returns the last device after a disconnect.
	 */
	private AHRMPeripheral mActivePeripheral;

	/**
	 * Each step either starts one GATT request whose callback calls executeGattOperation, or calls
	 * it directly when nothing could be started, so exactly one step is in flight at a time.
	 */
	private Queue<Runnable> mGattQueue = new LinkedList<>();

	/**
	 * Sent with ACTION_GATT_OPERATION_FAILED when a setup step cannot start its battery read or
	 * enable heart-rate notifications.
	 */
	public enum GattFailedCode {
		BATTERY_FAILED,
		HR_SERVICE_FAILED
	}

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);

		this.sendBroadcast(intent);
	}

	private void broadcastUpdate(final GattFailedCode code) {
		final String action = ACTION_GATT_OPERATION_FAILED;
		final Intent intent = new Intent(action);

		// The enum goes in as a Serializable extra keyed by the action string itself, not by one
		// of the k* keys.
		intent.putExtra(action, code);

		this.sendBroadcast(intent);
	}

	private void broadcastReadCharacteristic(final String action,
											 final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		intent.putExtra(kCharacteristicUUID, characteristic.getUuid().toString());
		intent.putExtra(kCharacteristicData, characteristic.getValue());

		this.sendBroadcast(intent);
	}

	private void broadcastWriteCharacteristic(final String action,
											 final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		intent.putExtra(kCharacteristicUUID, characteristic.getUuid().toString());
		intent.putExtra(kCharacteristicData, characteristic.getValue());

		this.sendBroadcast(intent);
	}

	/**
	 * Null data sends nothing. The Intent carries the owning characteristic's UUID, not the
	 * descriptor's, so receivers learn which characteristic had its notifications switched.
	 */
	private void broadcastDescriptorWrite(final String action,
										  final BluetoothGattCharacteristic characteristic,
										  final byte[] data) {
		if (data == null) {
			return;
		}

		final Intent intent = new Intent(action);
		intent.putExtra(kCharacteristicUUID, characteristic.getUuid().toString());
		intent.putExtra(kCharacteristicData, data);

		this.sendBroadcast(intent);
	}

	private void broadcastNotifyCharacteristic(final String action,
											 final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		intent.putExtra(kCharacteristicUUID, characteristic.getUuid().toString());
		intent.putExtra(kCharacteristicData, characteristic.getValue());

		this.sendBroadcast(intent);
	}

	private void broadcastUpdateIntData(final String action,
										final int value) {
		final Intent intent = new Intent(action);
		intent.putExtra(kIntegerData, value);

		this.sendBroadcast(intent);
	}

	/**
	 * Lets a client in the same process that binds to the service call its public methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public AHRMBluetoothService getService() {
			return AHRMBluetoothService.this;
		}
	}

	/**
	 * True when the system has a Bluetooth manager and it returns an adapter; nothing is stored,
	 * since every caller fetches the adapter again.
	 */
	public boolean initialize() {
		return getBluetoothAdapter() != null;
	}

	@Nullable
	private BluetoothAdapter getBluetoothAdapter() {
		BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			return null;
		}
		return bluetoothManager.getAdapter();
	}

	/**
	 * Used by readCharacteristic and notifyHeartRate; a false result sends the calling setup step
	 * down its failure path instead of stacking a second request on a pending read.
	 */
	private boolean checkGatt() {
		// Later lines in readCharacteristic and notifyHeartRate use mBluetoothGatt without a
		// further null check; this guard covers them.
		if (getBluetoothAdapter() == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}

		// Check busy
		if (mBusy) {
			Log.w(TAG, "LeService busy checkGatt()");
			return false;
		}

		return true;
	}


	private final BluetoothGattCallback mGattCallback =
			new BluetoothGattCallback() {

				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status,
													int newState) {
					// Cleared on every state change so that a read left pending when the link
					// dropped cannot block operations on the next connection.
					mBusy = false;

					if (status == BluetoothGatt.GATT_SUCCESS) {
						if (newState == BluetoothProfile.STATE_CONNECTED) {

							// The RSSI result comes back through onReadRemoteRssi as
							// ACTION_RSSI_UPDATE, independently of the setup queue.
							readRemoteRssi();

							//discover services
							if (mBluetoothGatt != null) {
								mBluetoothGatt.discoverServices();
							}

						} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
							// close itself broadcasts ACTION_DEVICE_CLOSE, so receivers get CLOSE
							// and then DISCONNECTED, in that order.
							close();
							broadcastUpdate(ACTION_DEVICE_DISCONNECTED);
						}
					} else {
						// A non-success status is handled as a lost connection whatever newState
						// says.
						close();
						broadcastUpdate(ACTION_DEVICE_DISCONNECTED);
					}
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					mBusy = false;

					if (status == BluetoothGatt.GATT_SUCCESS) {

						Log.i(TAG, "GATT discover successful: " + status);
						broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);

					} else {

						// Only logged; no broadcast follows, so a client waiting for
						// ACTION_GATT_SERVICES_DISCOVERED hears nothing more.
						Log.e(TAG, "GATT discover failed: " + status);

					}
				}

				@Override
				public void onCharacteristicRead(BluetoothGatt gatt,
												 BluetoothGattCharacteristic characteristic,
												 int status) {
					mBusy = false;

					if (status == BluetoothGatt.GATT_SUCCESS) {

						Log.i(TAG, "Read successful: " + characteristic.getUuid().toString());

						broadcastReadCharacteristic(ACTION_DID_READ_CHARACTERISTIC, characteristic);

					} else {
						Log.e(TAG, "Error read characteristic: " + status);
					}

					// Runs on success and failure alike so the setup sequence keeps moving past a
					// failed read.
					executeGattOperation();
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt,
												  BluetoothGattCharacteristic characteristic,
												  int status) {
					mBusy = false;

					if (status == BluetoothGatt.GATT_SUCCESS) {
						broadcastWriteCharacteristic(ACTION_DID_WRITE_CHARACTERISTIC, characteristic);
					} else {
						Log.e(TAG, "Error write characteristic: " + status);
					}

					executeGattOperation();
				}

				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt,
													BluetoothGattCharacteristic characteristic) {

					Log.i(TAG, "Notify: " + characteristic.getUuid().toString());

					// Heart-rate values arrive here as notifications; they are not replies to
					// queued steps, so mBusy and the queue are left alone.
					broadcastNotifyCharacteristic(ACTION_DID_NOTIFY_CHARACTERISTIC, characteristic);
				}

				@Override
				public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
					Log.i(TAG, "onDescriptorRead");
				}

				@Override
				public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
					// Ends the notifyHeartRate step; the following executeGattOperation starts the
					// next queued step, which in both setup sequences is connectSuccessful.
					mBusy = false;

					Log.i(TAG, "onDescriptorWrite");
					broadcastDescriptorWrite(ACTION_DID_WRITE_DESCRIPTOR, descriptor.getCharacteristic(), descriptor.getValue());

					executeGattOperation();
				}

				@Override
				public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
					// Failed RSSI reads are dropped without any broadcast.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						broadcastUpdateIntData(ACTION_RSSI_UPDATE, rssi);
					}
				}
			};

	public AHRMBluetoothService() {

	}

	@Override
	public void onCreate() {
		createNotificationChannel();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Returns true once an attempt has started, not when it succeeds; the outcome arrives later in
	 * onConnectionStateChange. getRemoteDevice throws IllegalArgumentException for a malformed
	 * address.
	 */
	public boolean connect(final String address) {
		if (getBluetoothAdapter() == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		final BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device,

		// so we are setting the autoConnect
		// parameter to false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mBluetoothGatt = device.connectGatt(this, false, mGattCallback,
					BluetoothDevice.TRANSPORT_LE);
		}
		else {
			mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		}

		broadcastUpdate(ACTION_DEVICE_CONNECTING);
		Log.d(TAG, "Trying to create a new connection.");
		Log.i(TAG, "Connecting...");
		mActivePeripheral = new AHRMPeripheral(this, device.getName(), device.getAddress());
		// Stays CONNECTING through service discovery and the setup queue, so isConnected is false
		// until connectSuccessful runs.
		mConnectionState = STATE_CONNECTING;

		return true;
	}

	/**
	 * Called from the GATT callback on disconnect as well as by clients. Afterwards mBluetoothGatt
	 * is null, so the other methods' null checks fail until the next connect.
	 */
	public void close() {
		mConnectionState = STATE_DISCONNECTED;
		// Setup steps of the closed connection must not run before those of the next one.
		mGattQueue.clear();

		// Passing true also removes the notification posted under ID_PROCESS.
		stopForeground(true);
		broadcastUpdate(ACTION_DEVICE_CLOSE);

		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	public void readRemoteRssi() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.readRemoteRssi();
		}
	}

	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String name = getString(R.string.notify_channel_name);
			final String description = getString(R.string.notify_channel_description);
			// On API 26 and later this channel importance governs, and the HIGH priority set on
			// the builders only matters on older releases.
			final int importance = NotificationManager.IMPORTANCE_LOW;
			final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			if (notificationManager == null) {
				return;
			}
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Puts the service in the foreground with a plain title-and-text notification;
	 * connectSuccessful calls it at the end of each setup sequence.
	 */
	private void startInBackground() {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
		builder.setSmallIcon(R.drawable.ic_notify_logo)
				.setContentTitle(getString(R.string.notify_title))
				.setContentText(getString(R.string.notify_msg))
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setAutoCancel(false);

		Intent notificationIntent = new Intent(this, AHRMMainActivity.class);
		// REORDER_TO_FRONT with the MAIN and LAUNCHER markers brings an existing main activity
		// forward when one is already in the task.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
				0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);

		Notification notification = builder.build();
		// FLAG_NO_CLEAR keeps the notification from being removed by a clear-all from the shade.
		notification.flags = Notification.FLAG_NO_CLEAR;

		startForeground(ID_PROCESS, notification);
	}

	/**
	 * Redraws the ID_PROCESS notification with a custom layout: bpm as plain digits, percent
	 * formatted so 72 becomes 72 %, and a background chosen by zones for this bpm, or zone0_border
	 * when zones is null. Nothing is posted if NotificationManager is unavailable.
	 */
	public void updateHR(final int bpm, final int percent, final AHRMStrapZones zones) {
		final int backgroundResource;

		if (zones != null)
			backgroundResource = zones.getZoneResource(bpm);
		else
			backgroundResource = R.drawable.zone0_border;

		RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_bpm);
		notificationLayout.setInt(R.id.imageLayout, "setBackgroundResource", backgroundResource);
		notificationLayout.setTextViewText(R.id.notifyPercentageTextView, String.format(AHRMLocale.getDefault(), "%d %%",percent));
		notificationLayout.setTextViewText(R.id.notifyTextView, Integer.toString(bpm));

		final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notificationManager == null) {
			return;
		}

		//create the notification instance
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
		builder.setContent(notificationLayout)
				.setSmallIcon(R.drawable.ic_notify_logo)
				.setAutoCancel(false)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		Intent notificationIntent = new Intent(this, AHRMMainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		final PendingIntent pendingIntent = PendingIntent.getActivity(this,
				0, notificationIntent, 0);
		builder.setContentIntent(pendingIntent);

		final Notification notification = builder.build();
		notificationManager.notify(ID_PROCESS, notification);
	}

	/**
	 * True only when the platform accepted the read; the value then arrives in
	 * onCharacteristicRead, which clears mBusy and starts the next queued step.
	 */
	public boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {

		if (!checkGatt()) {
			return false;
		}

		mBusy = true;
		// A refused read gets no callback, so nothing else would clear the flag.
		final boolean started = mBluetoothGatt.readCharacteristic(characteristic);
		if (!started) {
			mBusy = false;
		}
		return started;
	}

	/**
	 * Notifications need both the local registration and a write of the Client Characteristic
	 * Configuration descriptor on the peripheral; only the write produces a callback,
	 * onDescriptorWrite. Returns false when the descriptor is missing or the write is refused, and
	 * never checks or sets mBusy.
	 */
	public boolean setCharacteristicNotification(final BluetoothGattCharacteristic characteristic,
												 final boolean enabled) {
		if (mBluetoothGatt == null) {
			return false;
		}

		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(UUID.fromString(AHRMGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));

		if (descriptor != null) {
			if (enabled)
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			else
				descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

			return mBluetoothGatt.writeDescriptor(descriptor);
		}
		else {
			Log.e(TAG, "Descriptor Not Found!!!");
		}

		return false;
	}

	/**
	 * False when there is no connection, the device information service is missing or the
	 * characteristic is missing; UUID.fromString throws IllegalArgumentException on a malformed
	 * uuid string.
	 */
	private boolean readDeviceInfoCharacteristic(final String uuid) {
		if(mBluetoothGatt == null)
			return false;

		final BluetoothGattService deviceInfo = mBluetoothGatt.getService(AHRMGattAttributes.UUID_DEVICE_INFO);
		if(deviceInfo == null){
			Log.e(TAG, "DEVICE_INFO_SERVICE Service Not Found!");
			return false;
		}

		final BluetoothGattCharacteristic characteristic = deviceInfo.getCharacteristic(UUID.fromString(uuid));
		if (characteristic == null){
			Log.e(TAG, "Characteristic Not Found!!!");
			return false;
		}

		return readCharacteristic(characteristic);
	}

	/**
	 * Because of checkGatt this refuses while a read is still pending, which the setup step
	 * reports as HR_SERVICE_FAILED.
	 */
	private boolean notifyHeartRate(final boolean start) {

		if (!checkGatt()) {
			return false;
		}

		final BluetoothGattService gattService = mBluetoothGatt.getService(AHRMGattAttributes.UUID_HR_SERVICE);
		if (gattService == null) {
			Log.e(TAG, "UUID_HR_SERVICE Service Not Found!");
			return false;
		}

		final BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(AHRMGattAttributes.UUID_HR_MEASUREMENT);

		if (characteristic == null) {
			Log.e(TAG, "Characteristic Not Found!");
			return false;
		}

		return setCharacteristicNotification(characteristic, start);
	}

	/**
	 * The busy and adapter checks happen inside readCharacteristic rather than here.
	 */
	private boolean readBattery() {
		if (mBluetoothGatt == null) {
			return false;
		}

			final BluetoothGattService batteryService = mBluetoothGatt.getService(AHRMGattAttributes.UUID_BATTERY_SERVICE);
			if (batteryService == null) {
				Log.e(TAG, "BATTERY_LEVEL Service Not Found!");
				return false;
			}

			final BluetoothGattCharacteristic batteryLevel = batteryService.getCharacteristic(AHRMGattAttributes.UUID_BATTERY_LEVEL);
			if (batteryLevel == null) {
				Log.e(TAG, "BATTERY_LEVEL Characteristic Not Found!!!");
				return false;
			}

			return readCharacteristic(batteryLevel);
	}

	/**
	 * Appends a battery read, the heart-rate notification enable and connectSuccessful to the
	 * queue, then runs the first step; the rest follow from the GATT callbacks. With no connection
	 * nothing is queued and the call does nothing.
	 */
	public void setupConnection() {
		initConnectOperation();
		executeGattOperation();
	}

	/**
	 * Same as setupConnection but first reads five device-information fields, each delivered as
	 * ACTION_DID_READ_CHARACTERISTIC.
	 */
	public void setupPairing() {
		initPairOperation();
		executeGattOperation();
	}

	private void initConnectOperation() {
		if(mBluetoothGatt == null) {
			return;
		}

		if(mGattQueue == null) {
			mGattQueue = new LinkedList<>();
		}


		mGattQueue.add(() -> {
			if (!readBattery()) {
				failedProcessGattOperation(GattFailedCode.BATTERY_FAILED);
			}
		});

		mGattQueue.add(() -> {
		  if (!notifyHeartRate(true)) {
			  failedProcessGattOperation(GattFailedCode.HR_SERVICE_FAILED);
		  }
		});

		mGattQueue.add(this::connectSuccessful);
	}

	private void initPairOperation() {
		if(mBluetoothGatt == null) {
			return;
		}

		if(mGattQueue == null) {
			mGattQueue = new LinkedList<>();
		}

		// A device-information read that cannot start just moves on to the next step, with no
		// failure broadcast, unlike the battery and heart-rate steps.
		mGattQueue.add(() -> {
			if (!readDeviceInfoCharacteristic(AHRMGattAttributes.MANUFACTURE_NAME)) {
				executeGattOperation();
			}
		});

		mGattQueue.add(() -> {
			if (!readDeviceInfoCharacteristic(AHRMGattAttributes.MODEL_NUMBER)) {
				executeGattOperation();
			}
		});

		mGattQueue.add(() -> {
			if (!readDeviceInfoCharacteristic(AHRMGattAttributes.SERIAL_NUMBER)) {
				executeGattOperation();
			}
		});

		mGattQueue.add(() -> {
			if (!readDeviceInfoCharacteristic(AHRMGattAttributes.FIRMWARE_REV)) {
				executeGattOperation();
			}
		});

		mGattQueue.add(() -> {
			if (!readDeviceInfoCharacteristic(AHRMGattAttributes.HARDWARE_REV)) {
				executeGattOperation();
			}
		});

		mGattQueue.add(() -> {
			if (!readBattery()) {
				failedProcessGattOperation(GattFailedCode.BATTERY_FAILED);
			}
		});

		mGattQueue.add(() -> {
			if (!notifyHeartRate(true)) {
				failedProcessGattOperation(GattFailedCode.HR_SERVICE_FAILED);
			}
		});

		mGattQueue.add(this::connectSuccessful);
	}

	/**
	 * Reports the failure, then keeps going: a failed battery read still leads to the heart-rate
	 * step, and a failed heart-rate step still reaches connectSuccessful.
	 */
	private void failedProcessGattOperation(final GattFailedCode code) {
		broadcastUpdate(code);
		executeGattOperation();
	}

	/**
	 * Runs as the last queued step, so CONNECTED and the foreground notification come only after
	 * the battery and heart-rate steps have each completed or failed.
	 */
	private void connectSuccessful() {
		mConnectionState = STATE_CONNECTED;
		startInBackground();
		sendBroadcast(new Intent(ACTION_CONNECT_SUCCESSFUL));
	}

	/**
	 * Posts the next step instead of running it inline, so a step started from a GATT callback
	 * runs on mHandler's thread after that callback returns; an empty queue ends the sequence.
	 */
	private void executeGattOperation() {
		if (null == mGattQueue || mGattQueue.isEmpty())
			return;

		mHandler.post(mGattQueue.remove());
	}

  /**
   * Created while the service is constructed, so it posts to the looper of that thread, which for
   * a service is the main thread.
   */
  private Handler mHandler = new Handler();
  /**
   * False until service discovery has filled the service list, because getService only searches
   * discovered services.
   */
  public boolean isHRDevice(){
    if(mBluetoothGatt==null)
      return false;
    return mBluetoothGatt.getService(AHRMGattAttributes.UUID_HR_SERVICE)!=null;
  }


	public boolean isConnected() {
		return mConnectionState == STATE_CONNECTED;
	}

	/**
	 * Null until the first connect.
	 */
	public AHRMPeripheral getActivePeripheral() {
		return mActivePeripheral;
	}
}
