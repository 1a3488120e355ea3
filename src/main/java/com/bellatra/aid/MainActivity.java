/*
 * Keeps the status and version screens attached for the activity's whole life and switches between
 * them by hiding and showing. The settings screen is instead created anew each time it is opened
 * and removed when another screen is chosen. The receiver is registered only between onResume and
 * onPause, so each resume also sends ACTION_GET_STATUS to the service. Version broadcasts set
 * mHardwareVersion, which enables the firmware-update menu item and is passed on to DfuActivity.
 */
package com.bellatra.aid;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bellatra.aid.actions.DeviceActionHandler;
import com.bellatra.aid.fragments.ConfigFragment;
import com.bellatra.aid.fragments.DeviceListFragment;
import com.bellatra.aid.fragments.VersionFragment;
import com.google.android.gms.common.api.Status;

/**
 * The launcher activity: starts ConnectionService, shows the status screen and hands the service's
 * broadcasts to the status and version screens. The menu opens the settings, the versions and the
 * firmware update; back returns to the status screen.
 */
public class MainActivity extends FragmentActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /** The app's version, as the manifest's versionName. */
    public static final String AID_VERSION = "1.0";

    /**
     * Created with the activity and added once in onCreate; every later change of screen only
     * hides or shows this instance, so its setters may be called while it is hidden.
     */
    DeviceListFragment mDeviceListFragment = new DeviceListFragment();
    VersionFragment mVersionFragment = new VersionFragment();
    /**
     * Non-null only while the settings screen is shown; it lives in the platform fragment manager,
     * not in the support one that holds the other two screens.
     */
    ConfigFragment mConfigFragment;
    /** Hardware version of the last version broadcast, for the firmware update. */
    String mHardwareVersion;

    /**
     * Receives only the six actions registered in onResume, and only while the activity is
     * resumed.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ConnectionService.EVENT_UPDATE_STATUS:
                    updateStatus(intent);
                    break;
                case ConnectionService.EVENT_UPDATE_VERSION:
                    // The version screen is filled even while hidden, so it is current when the
                    // menu shows it.
                    mVersionFragment.setFrontSerial(intent.getStringExtra("front-device-serial"));
                    mVersionFragment.setBackSerial(intent.getStringExtra("back-device-serial"));
                    mVersionFragment.setSoftwareFront(intent.getStringExtra("front-device-sw-version"));
                    mVersionFragment.setSoftwareBack(intent.getStringExtra("back-device-sw-version"));
                    mVersionFragment.setHardwareFront(intent.getStringExtra("front-device-hw-version"));
                    mVersionFragment.setHardwareBack(intent.getStringExtra("back-device-hw-version"));
                    String hardware = intent.getStringExtra("front-device-hw-version");
                    // The front unit's hardware version wins; the back's is taken only when the
                    // front's is empty, for example front "" and back "B" give "B".
                    mHardwareVersion = hardware.isEmpty() ? intent.getStringExtra("back-device-hw-version") : hardware;
                    break;
                case ConnectionService.EVENT_DEVICE_CONNECTED:
                case ConnectionService.EVENT_DEVICE_DISCONNECTED:
                    // Both actions share this branch; the flag is true only for
                    // EVENT_DEVICE_CONNECTED.
                    boolean connected = ConnectionService.EVENT_DEVICE_CONNECTED.equals(intent.getAction());
                    mDeviceListFragment.setConnected(connected);
                    mVersionFragment.setConnected(connected);
                    break;
                case ConnectionService.EVENT_INJURY:
                    showInjury(intent);
                    break;
                case ConnectionService.EVENT_SETTINGS_UPDATE_NEEDED:
                    // The service sends a location-settings Status; resolving it shows the system
                    // dialog, and the result comes back to this activity under
                    // REQUEST_CHECK_SETTINGS.
                    Status status = intent.getParcelableExtra("status");
                    try {
                        status.startResolutionForResult(MainActivity.this, AIDMessageConstants.REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e(TAG, "Can't ask for the location setting: " + e.getMessage());
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started rather than bound, so the service's life does not hang on this activity staying
        // open.
        startService(new Intent(this, ConnectionService.class));

        // All five permissions are asked for together on each creation; PhoneActionHandler checks
        // CALL_PHONE again before it calls.
        requestPermissions(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.SEND_SMS,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);

        // The version screen is added hidden so both screens exist before the receiver is
        // registered in onResume; commitNow finishes the transaction before onCreate returns.
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, mDeviceListFragment)
                .add(android.R.id.content, mVersionFragment)
                .hide(mVersionFragment)
                .commitNow();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectionService.EVENT_UPDATE_STATUS);
        filter.addAction(ConnectionService.EVENT_UPDATE_VERSION);
        filter.addAction(ConnectionService.EVENT_DEVICE_CONNECTED);
        filter.addAction(ConnectionService.EVENT_DEVICE_DISCONNECTED);
        filter.addAction(ConnectionService.EVENT_INJURY);
        filter.addAction(ConnectionService.EVENT_SETTINGS_UPDATE_NEEDED);
        registerReceiver(mReceiver, filter);

        // Broadcasts sent while paused never reached the receiver, so each resume asks the service
        // for its status again.
        startService(new Intent(this, ConnectionService.class).setAction(ConnectionService.ACTION_GET_STATUS));
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so no broadcast reaches the screens while the
        // activity is paused.
        unregisterReceiver(mReceiver);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // DfuActivity needs the hardware version, known once the units have been read.
        menu.findItem(R.id.menu_update).setEnabled(mHardwareVersion != null && !mHardwareVersion.isEmpty());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            // A null screen means the settings, which showScreen builds on demand.
            showScreen(null);
        } else if (item.getItemId() == R.id.menu_version) {
            showScreen(mVersionFragment);
        } else if (item.getItemId() == R.id.menu_update) {
            // mHardwareVersion is non-empty here, since onPrepareOptionsMenu enables this item
            // only in that case.
            startActivity(new Intent(this, DfuActivity.class).putExtra("hardware_version", mHardwareVersion));
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // A hidden status screen means the version or settings screen is up, so back returns to
        // status instead of finishing the activity.
        if (mDeviceListFragment.isHidden()) {
            showScreen(mDeviceListFragment);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows screen, or the settings where it is null. The status and version screens are only
     * hidden, so they keep what the broadcasts set while another screen is shown.
     */
    void showScreen(Fragment screen) {
        // Removing any earlier settings fragment first keeps at most one of them attached.
        if (mConfigFragment != null) {
            getFragmentManager().beginTransaction().remove(mConfigFragment).commit();
            mConfigFragment = null;
        }
        // Both kept screens are hidden first, so at most one of them ends up visible.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .hide(mDeviceListFragment).hide(mVersionFragment);
        if (screen != null) {
            transaction.show(screen);
        } else {
            mConfigFragment = new ConfigFragment();
            // The settings fragment goes to the platform manager with an asynchronous commit,
            // while the support transaction below completes at once.
            getFragmentManager().beginTransaction().add(android.R.id.content, mConfigFragment).commit();
        }
        transaction.commitNow();
    }

    void updateStatus(Intent intent) {
        // A unit counts as unconfigured when its address equals the none string: front connected
        // with back address none gives connected; front connected with a back address set but not
        // connected gives not connected; with neither connected the result is false whatever the
        // addresses.
        boolean frontConnected = intent.getBooleanExtra("front-device-connected", false);
        boolean backConnected = intent.getBooleanExtra("back-device-connected", false);
        String none = getString(R.string.none);
        String frontAddress = intent.getStringExtra("front-device-address");
        String backAddress = intent.getStringExtra("back-device-address");

        // A missing extra reaches the screen as -1 for the numbers and false for the panels.
        mDeviceListFragment.setFrontBattery(intent.getIntExtra("front-device-battery", -1));
        mDeviceListFragment.setBackBattery(intent.getIntExtra("back-device-battery", -1));
        mDeviceListFragment.setFrontInjury(intent.getIntExtra("front-device-injury", -1));
        mDeviceListFragment.setBackInjury(intent.getIntExtra("back-device-injury", -1));
        mDeviceListFragment.setFrontPanel(intent.getBooleanExtra("front-device-panel", false));
        mDeviceListFragment.setBackPanel(intent.getBooleanExtra("back-device-panel", false));
        mDeviceListFragment.setFrontId(intent.getStringExtra("front-device-name"));
        mDeviceListFragment.setBackId(intent.getStringExtra("back-device-name"));
        // As ConnectionService counts it: every configured unit is connected.
        mDeviceListFragment.setConnected((frontConnected || backConnected) &&
                (frontConnected || none.equals(frontAddress)) && (backConnected || none.equals(backAddress)));

        // The version screen gets both addresses on every status broadcast, hidden or not.
        mVersionFragment.setAddresses(frontAddress, backAddress);
    }

    void showInjury(Intent intent) {
        // The panel names come back joined with commas, and empty when no flag is set.
        String panels = DeviceActionHandler.injuredList(this,
                intent.getBooleanExtra("front-upper", false), intent.getBooleanExtra("front-lower", false),
                intent.getBooleanExtra("back-upper", false), intent.getBooleanExtra("back-lower", false));
        // A broadcast with every panel flag false shows no dialog.
        if (!panels.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.injury_title)
                    .setMessage(panels)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
