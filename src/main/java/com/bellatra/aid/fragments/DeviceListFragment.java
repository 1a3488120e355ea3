/*
 * Shows the status of a front and a back device, both with an ID, a battery level and an upper and
 * a lower panel, plus a connection line and the user's name. onCreateView inflates the layout and
 * caches every TextView in a field, and the public setters then write into those views. Each
 * setter returns quietly while its views are still null, so calls made before onCreateView are
 * dropped rather than queued. On both sides, the injury setter decides what each panel shows, and
 * the panel setter can then only turn panels that read OK into a replace notice.
 */
package com.bellatra.aid.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bellatra.aid.R;

public class DeviceListFragment extends Fragment {
    /**
     * Bit flags in the injury mask: bit 0 marks the upper panel and bit 1 marks the lower one, and
     * the two are tested separately.
     */
    private final static int INJURY_UPPER = 0b01;
    private final static int INJURY_LOWER = 0b10;

    private TextView mUserName;
    private TextView mConnectionStatus;
    private TextView mFrontBatteryStatus;
    private TextView mBackBatteryStatus;
    private TextView mUpperFrontPanelStatus;
    private TextView mLowerFrontPanelStatus;
    private TextView mUpperBackPanelStatus;
    private TextView mLowerBackPanelStatus;
    private TextView mFrontId;
    private TextView mBackId;
    /**
     * Text colour the layout gives the ID views, read once at inflate time so that clearing an
     * alert restores the original look instead of a hard-coded colour.
     */
    private int defaultColor;
    private int alertColor;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_info_list, container, false);
        mUserName = view.findViewById(R.id.name_text);

        mConnectionStatus = view.findViewById(R.id.connectionText);

        mFrontId = view.findViewById(R.id.frontID);
        mBackId = view.findViewById(R.id.backID);

        mFrontBatteryStatus = view.findViewById(R.id.front_battery_status);
        mBackBatteryStatus  = view.findViewById(R.id.back_battery_status);

        mLowerFrontPanelStatus  = view.findViewById(R.id.lower_chest_status);
        mUpperFrontPanelStatus  = view.findViewById(R.id.upper_chest_status);
        mUpperBackPanelStatus   = view.findViewById(R.id.upper_back_status);
        mLowerBackPanelStatus   = view.findViewById(R.id.lower_back_status);

        // mBackId stands in for every status view here, which assumes they all share one text
        // colour in the layout.
        defaultColor  = mBackId.getCurrentTextColor();
        alertColor    = Color.RED;

        // Starts from the name saved under pref_key_name, falling back to the new_user string
        // until one has been entered.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setName(preferences.getString("pref_key_name", getString(R.string.new_user)));

        return view;
    }

    /**
     * A value of -1 shows the unknown string; any other value, including 0 or negatives, is
     * printed as a plain number with no unit or range check.
     */
    public void setFrontBattery(int newValue) {
        if (mFrontBatteryStatus == null) {
            return;
        }

        if (newValue == -1) {
            mFrontBatteryStatus.setText(R.string.status_unknown);
        } else {
            mFrontBatteryStatus.setText(String.valueOf(newValue));
        }
    }

    public void setBackBattery(int newValue) {
        if (mBackBatteryStatus == null) {
            return;
        }

        if (newValue == -1) {
            mBackBatteryStatus.setText(R.string.status_unknown);
        } else {
            mBackBatteryStatus.setText(String.valueOf(newValue));
        }
    }

    /**
     * -1 sets both front panels to unknown in the default colour; otherwise each panel reads its
     * own bit, shown as injured in red when set and OK in the default colour when clear. For
     * example, 2 gives upper OK and lower injured, and 3 marks both injured. Bits above the two
     * flags are ignored.
     */
    public void setFrontInjury(int injury) {
        if (mLowerFrontPanelStatus == null || mUpperFrontPanelStatus == null) {
            return;
        }
        if (injury == -1) {
            mUpperFrontPanelStatus.setText(R.string.status_unknown);
            mUpperFrontPanelStatus.setTextColor(defaultColor);

            mLowerFrontPanelStatus.setText(R.string.status_unknown);
            mLowerFrontPanelStatus.setTextColor(defaultColor);
        } else {
            mUpperFrontPanelStatus.setText((injury & INJURY_UPPER) != 0 ? R.string.status_injured : R.string.status_ok);
            mUpperFrontPanelStatus.setTextColor((injury & INJURY_UPPER) != 0 ? alertColor : defaultColor);

            mLowerFrontPanelStatus.setText((injury & INJURY_LOWER) != 0 ? R.string.status_injured : R.string.status_ok);
            mLowerFrontPanelStatus.setTextColor((injury & INJURY_LOWER) != 0 ? alertColor : defaultColor);
        }
    }

    public void setBackInjury(int injury) {
        if (mLowerBackPanelStatus == null || mUpperBackPanelStatus == null) {
            return;
        }
        if (injury == -1) {
            mUpperBackPanelStatus.setText(R.string.status_unknown);
            mUpperBackPanelStatus.setTextColor(defaultColor);

            mLowerBackPanelStatus.setText(R.string.status_unknown);
            mLowerBackPanelStatus.setTextColor(defaultColor);
        } else {
            mUpperBackPanelStatus.setText((injury & INJURY_UPPER) != 0 ? R.string.status_injured : R.string.status_ok);
            mUpperBackPanelStatus.setTextColor((injury & INJURY_UPPER) != 0 ? alertColor : defaultColor);

            mLowerBackPanelStatus.setText((injury & INJURY_LOWER) != 0 ? R.string.status_injured : R.string.status_ok);
            mLowerBackPanelStatus.setTextColor((injury & INJURY_LOWER) != 0 ? alertColor : defaultColor);
        }
    }

    /**
     * Changes only panels whose text currently equals the OK string, so injured or unknown panels
     * keep their state. Once a panel shows replace, passing false no longer reverts it, because
     * its text is no longer OK; only a later setFrontInjury resets it. The check compares display
     * text, so it depends on the exact OK string resource.
     */
    public void setFrontPanel(boolean will_replace) {
        if (mLowerFrontPanelStatus == null || mUpperFrontPanelStatus == null) {
            return;
        }

        if (mLowerFrontPanelStatus.getText().equals(getString(R.string.status_ok))) {
            mLowerFrontPanelStatus.setText(will_replace ? R.string.status_replace : R.string.status_ok);
            mLowerFrontPanelStatus.setTextColor(will_replace ? alertColor : defaultColor);
        }

        if (mUpperFrontPanelStatus.getText().equals(getString(R.string.status_ok))) {
            mUpperFrontPanelStatus.setText(will_replace ? R.string.status_replace : R.string.status_ok);
            mUpperFrontPanelStatus.setTextColor(will_replace ? alertColor : defaultColor);
        }
    }

    public void setBackPanel(boolean will_replace) {
        if (mLowerBackPanelStatus == null || mUpperBackPanelStatus == null) {
            return;
        }

        if (mLowerBackPanelStatus.getText().equals(getString(R.string.status_ok))) {
            mLowerBackPanelStatus.setText(will_replace ? R.string.status_replace : R.string.status_ok);
            mLowerBackPanelStatus.setTextColor(will_replace ? alertColor : defaultColor);
        }

        if (mUpperBackPanelStatus.getText().equals(getString(R.string.status_ok))) {
            mUpperBackPanelStatus.setText(will_replace ? R.string.status_replace : R.string.status_ok);
            mUpperBackPanelStatus.setTextColor(will_replace ? alertColor : defaultColor);
        }
    }

    /**
     * An empty ID is ignored so the last known ID stays on screen.
     */
    public void setFrontId(String id) {
        if (mFrontId != null && !id.equals("")) {
            mFrontId.setText(id);
        }
    }

    public void setBackId(String id) {
        if (mBackId != null && !id.equals("")) {
            mBackId.setText(id);
        }
    }

    /**
     * All seven status views must exist before the connection text changes, even though only
     * mConnectionStatus is written. Battery and panel values are left as they are on disconnect.
     */
    public void setConnected(boolean connected) {
        if (mConnectionStatus == null ||
                mFrontBatteryStatus == null || mBackBatteryStatus == null ||
                mUpperFrontPanelStatus == null || mLowerFrontPanelStatus == null ||
                mUpperBackPanelStatus == null || mLowerBackPanelStatus == null) {
            return;
        }
        if (connected) {
            mConnectionStatus.setText(R.string.connected_status);
        } else {
            mConnectionStatus.setText(R.string.disconnected_status);
        }
    }

    /**
     * Also used by onCreateView to show the stored name.
     */
    public void setName(String name) {
        if (mUserName == null) {
            return;
        }

        mUserName.setText(name);
    }
}
