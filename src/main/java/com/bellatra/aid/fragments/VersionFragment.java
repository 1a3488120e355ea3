/*
 * Shows the app's own version together with the Bluetooth address, serial number and software and
 * hardware versions of a front and a back device. onCreateView inflates the layout, caches the
 * eight device TextViews and fills the addresses from saved preferences. Separate setters then
 * write the per-device values as they arrive, each ignored while its view is still null.
 * setConnected(false) resets all eight fields to unknown, while setConnected(true) changes
 * nothing, leaving the setters to supply fresh values.
 */
package com.bellatra.aid.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bellatra.aid.MainActivity;
import com.bellatra.aid.R;

public class VersionFragment extends Fragment {

    private TextView frontAddress;
    private TextView backAddress;
    private TextView frontSerial;
    private TextView backSerial;
    private TextView frontSwVersion;
    private TextView backSwVersion;
    private TextView frontHwVersion;
    private TextView backHwVersion;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.version_viewer, container, false);

        TextView versionText = view.findViewById(R.id.software_version_text);
        versionText.setText(MainActivity.AID_VERSION);

        frontAddress = view.findViewById(R.id.front_bluetooth_address);
        backAddress  = view.findViewById(R.id.back_bluetooth_address);

        frontSerial = view.findViewById(R.id.front_serial_number);
        backSerial  = view.findViewById(R.id.back_serial_number);

        frontSwVersion = view.findViewById(R.id.front_sw_version);
        backSwVersion  = view.findViewById(R.id.back_sw_version);

        frontHwVersion = view.findViewById(R.id.front_hw_version);
        backHwVersion  = view.findViewById(R.id.back_hw_version);

        // Uses the saved device addresses, or the unknown string when a key was never written, so
        // the address rows are filled even before any connection.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String front_addr = preferences.getString("pref_key_front_device", getString(R.string.status_unknown));
        String back_addr = preferences.getString("pref_key_back_device", getString(R.string.status_unknown));
        setAddresses(front_addr, back_addr);
        return view;
    }

    /**
     * Only frontAddress is checked because all eight views are assigned together in onCreateView.
     * Disconnecting also clears the addresses loaded from preferences; they are only shown again
     * by setAddresses or by a new onCreateView.
     */
    public void setConnected(boolean connected) {
        if (frontAddress == null) {
            return;
        }

        if (!connected) {
            frontAddress.setText(R.string.status_unknown);
            backAddress.setText(R.string.status_unknown);
            frontSerial.setText(R.string.status_unknown);
            backSerial.setText(R.string.status_unknown);
            frontSwVersion.setText(R.string.status_unknown);
            backSwVersion.setText(R.string.status_unknown);
            frontHwVersion.setText(R.string.status_unknown);
            backHwVersion.setText(R.string.status_unknown);
        }
    }

    /**
     * Both views must exist, so front and back are always updated together or not at all.
     */
    public void setAddresses(String front, String back) {
        if (frontAddress != null && backAddress != null) {
            frontAddress.setText(front);
            backAddress.setText(back);
        }
    }

    public void setFrontSerial(String serial) {
        if (frontSerial != null) {
            frontSerial.setText(serial);
        }
    }

    public void setBackSerial(String serial) {
        if (backSerial != null) {
            backSerial.setText(serial);
        }
    }

    public void setSoftwareFront(String version) {
        if (frontSwVersion != null) {
            frontSwVersion.setText(version);
        }
    }

    public void setSoftwareBack(String version) {
        if (backSwVersion != null) {
            backSwVersion.setText(version);
        }
    }

    public void setHardwareFront(String version) {
        if (frontHwVersion != null) {
            frontHwVersion.setText(version);
        }
    }

    public void setHardwareBack(String version) {
        if (backHwVersion != null) {
            backHwVersion.setText(version);
        }
    }
}
