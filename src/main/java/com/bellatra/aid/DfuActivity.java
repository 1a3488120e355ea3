/*
 * Lists nearby Bluetooth LE devices that advertise the DFU service UUID and, when one is tapped,
 * starts a firmware upload through the Nordic DFU library using the zip chosen by the
 * "hardware_version" intent extra. Scan results arrive on the scanner callback, are handed to the
 * UI thread and stored once per address in mDevices, which backs the list adapter. The mUpdating
 * flag is set when an upload starts and cleared by resetScan, and it decides whether pausing and
 * resuming touch ConnectionService and the scan. Progress callbacks report each stage on the bar
 * and text, and a completed, aborted or failed upload cancels the library notification and starts
 * a fresh scan after a short delay.
 */
package com.bellatra.aid;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuActivity extends Activity {
	/**
	 * Both maps share the same hardware version keys, so one lookup of mHardware picks the
	 * firmware zip and the matching instructions; an unlisted version gets null from either map.
	 */
	private static final Map<String, Integer> mFirmwareMap = new HashMap<>();
	private final static Map<String, Integer> mInstructionMap = new HashMap<>();
	/**
	 * Only devices whose advertised UUIDs include this one are added to the list.
	 */
	private final static UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
	private final static String TAG = DfuActivity.class.getSimpleName();
	static {
		mFirmwareMap.put("1241", R.raw.firmware_1241);
		mInstructionMap.put("1241", R.string.instructions_1241);
		mFirmwareMap.put("1242", R.raw.firmware_1242);
		mInstructionMap.put("1242", R.string.instructions_1242);
	}
	BluetoothAdapter mBluetoothAdapter;
	BluetoothAdapter.LeScanCallback mScanCallback;
	List<Map<String, String>> mDevices;
	SimpleAdapter mDeviceAdapter;
	String mHardware;
	boolean mUpdating = false;
	ProgressBar mProgressBar;
	TextView mTextView;
	/**
	 * Registered in onCreate and unregistered in onDestroy; each stage sets the bar to
	 * indeterminate except progress and the end states.
	 */
	private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
		@Override
		public void onDeviceConnecting(final String deviceAddress) {
			mProgressBar.setIndeterminate(true);
			mTextView.setText(R.string.dfu_status_connecting);
		}

		@Override
		public void onDfuProcessStarting(final String deviceAddress) {
			mProgressBar.setIndeterminate(true);
			mTextView.setText(R.string.dfu_status_starting);
		}

		@Override
		public void onEnablingDfuMode(final String deviceAddress) {
			mProgressBar.setIndeterminate(true);
			mTextView.setText(R.string.dfu_status_switching_to_dfu);
		}

		@Override
		public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
			// Only here does the bar become determinate, so percent fills it; percent 42, avgSpeed
			// 3.5 and part 1 of 1 show "Uploading 42% at 3.50 ... (parts 1/1)".
			mProgressBar.setIndeterminate(false);
			mProgressBar.setProgress(percent);
			final String status = String.format("Uploading %d%% at %.2f kpbs (parts %d/%d)", percent, avgSpeed, currentPart, partsTotal);
			mTextView.setText(status);
		}

		@Override
		public void onFirmwareValidating(final String deviceAddress) {
			mProgressBar.setIndeterminate(true);
			mTextView.setText(R.string.dfu_status_validating);
		}

		@Override
		public void onDeviceDisconnecting(final String deviceAddress) {
			mProgressBar.setIndeterminate(true);
			mTextView.setText(R.string.dfu_status_disconnecting);
		}

		@Override
		public void onDfuCompleted(final String deviceAddress) {
			mTextView.setText(R.string.dfu_status_completed);
			mProgressBar.setIndeterminate(false);
			mProgressBar.setProgress(100);
			// After 200 ms the library's notification is cancelled and resetScan clears mUpdating,
			// empties the list and scans again, so another device can be chosen.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					final NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					manager.cancel(DfuBaseService.NOTIFICATION_ID);
					resetScan();
				}
			}, 200);
		}

		@Override
		public void onDfuAborted(final String deviceAddress) {
			mTextView.setText(R.string.dfu_status_aborted);
			mProgressBar.setIndeterminate(false);
			mProgressBar.setProgress(0);
			// Same delayed reset as on completion, with the aborted status written again before
			// it.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mTextView.setText(R.string.dfu_status_aborted);
					final NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					manager.cancel(DfuBaseService.NOTIFICATION_ID);
					resetScan();
				}
			}, 200);
		}

		@Override
		public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
			// The library's message is shown as given and the bar drops back to 0 before the same
			// delayed reset.
			mTextView.setText(String.format("DFU update error: %s", message));
			mProgressBar.setIndeterminate(false);
			mProgressBar.setProgress(0);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					final NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					manager.cancel(DfuBaseService.NOTIFICATION_ID);
					resetScan();
				}
			}, 200);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDevices = new ArrayList<>();
		// This one value selects both the firmware zip in deviceSelected and the instruction text
		// below.
		mHardware = getIntent().getStringExtra("hardware_version");
		final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// With no adapter or a disabled one, only the system enable request is shown; the scan
		// calls elsewhere check for a null adapter.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(enableBtIntent);
		}
		mScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
				// Parsing runs on the scan callback's thread; only the list change is posted with
				// runOnUiThread, because it alters the adapter's data.
				BLEAdvertisingData advertisingData = new BLEAdvertisingData(scanRecord);
				final String name = advertisingData.getDeviceName();
				final String address = bluetoothDevice.getAddress();
				if (advertisingData.getUuids().contains(DFU_SERVICE_UUID)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							appendDevice(name, address);
						}
					});
				}
			}
		};
		setContentView(R.layout.activity_dfu);
		mProgressBar = findViewById(R.id.progress_bar);
		mTextView = findViewById(R.id.progress_text);
		TextView instructions = findViewById(R.id.instructions);
		instructions.setText(mInstructionMap.get(mHardware));
		ListView list = findViewById(R.id.dfu_list);
		// The "name" and "address" keys of each row map fill the two text lines of the built-in
		// two-line item layout.
		mDeviceAdapter = new SimpleAdapter(this, mDevices, android.R.layout.simple_list_item_2, new String[] { "name", "address" }, new int[] { android.R.id.text1, android.R.id.text2 });
		list.setAdapter(mDeviceAdapter);
		AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored while an upload runs, so a second DFU cannot be started on top
				// of it.
				if (!mUpdating) {
					Log.d(TAG, "Clicked on item " + position);
					String name = mDevices.get(position).get("name");
					String address = mDevices.get(position).get("address");
					deviceSelected(name, address);
				}
			}
		};
		list.setOnItemClickListener(clickListener);
		DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
	}

	@Override
	protected void onDestroy() {
		DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
		// An update that ended while the screen was away scanned again and left the service
		// stopped, so both are put right as onPause would.
		if (!mUpdating) {
			if (mBluetoothAdapter != null) {
				mBluetoothAdapter.stopLeScan(mScanCallback);
			}
			startService(new Intent(this, ConnectionService.class));
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Outside an upload, ConnectionService is stopped while this screen shows and a fresh scan
		// begins; during an upload both are left alone.
		if (!mUpdating) {
			Log.d(TAG, "DFU resuming, pausing service");
			Intent i = new Intent(getApplicationContext(), ConnectionService.class);
			stopService(i);
			resetScan();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Mirrors onResume: leaving the screen stops scanning and restarts ConnectionService
		// unless an upload is running.
		if (!mUpdating) {
			if (mBluetoothAdapter != null) {
				mBluetoothAdapter.stopLeScan(mScanCallback);
			}
			Log.d(TAG, "DFU pausing, resuming service");
			final Intent intent = new Intent(this, ConnectionService.class);
			startService(intent);
		}
	}

	private void appendDevice(String name, String address) {
		// Advertisements repeat, so rows are matched by address; a device seen a second time
		// returns here and the list is unchanged.
		for (Map<String, String> elem : mDevices) {
			if (elem.get("address").equals(address)) {
				return;
			}
		}
		Log.d(TAG, String.format("Adding device %s <%s>", name, address));
		HashMap<String, String> item = new HashMap<>();
		item.put("name", name);
		item.put("address", address);
		mDevices.add(item);
		mDeviceAdapter.notifyDataSetChanged();
	}

	private void deviceSelected(String name, String address) {
		// Scanning stops first so no new rows appear during the upload; mUpdating is set before
		// start so the lifecycle methods leave the scan and service alone.
		mBluetoothAdapter.stopLeScan(mScanCallback);
		Log.d(TAG, String.format("Initiating DFU for device %s <%s>", name, address));
		// The zip is the raw resource id from mFirmwareMap, and setKeepBond(false) is passed to
		// the library for this upload.
		final DfuServiceInitiator starter = new DfuServiceInitiator(address).setDeviceName(name).setKeepBond(false).setZip(mFirmwareMap.get(mHardware));
		mUpdating = true;
		starter.start(this, DfuService.class);
	}

	private void resetScan() {
		// Runs from onResume and after every end of an upload; the list is emptied, so devices
		// must advertise again to reappear.
		mUpdating = false;
		mDevices.clear();
		mDeviceAdapter.notifyDataSetChanged();
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.startLeScan(mScanCallback);
		}
	}
}
