/*
 * A dialog preference that lets the user pick one device from a single-choice list headed by a
 * "none" entry. Callers add rows with addDevice or reset them with clear. Both keep the "none" row
 * first and re-check the row whose address matches mAddress. On confirm the chosen row is saved as
 * "address--name". On load only the address part is kept, and that is what gets matched.
 */
package com.bellatra.aid;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AIDPreference extends DialogPreference {
    private static final String TAG = AIDPreference.class.getSimpleName();

    ListView mListView;
    SimpleAdapter mDeviceAdapter;
    /**
     * Rows behind the adapter, each a map with "name" and "address" keys. The adapter reads this
     * same list, so every change is followed by notifyDataSetChanged.
     */
    List<Map<String, String>> mDevices;
    /**
     * Address of the selected device, which updateChoice uses to find the row to check.
     */
    String mAddress;
    Context mCtx;

    public AIDPreference(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        mCtx = ctx;
        mDevices = new ArrayList<Map<String, String>>();
        // Only each row's "name" value is shown, in the platform's single-choice row layout.
        mDeviceAdapter = new SimpleAdapter(
                ctx,
                mDevices ,
                android.R.layout.simple_list_item_single_choice,
                new String[]{"name"},
                new int[]{android.R.id.text1});
        // Seeds the list with the none entry. No list view exists yet, so no row is checked here.
        clear();

        setPositiveButtonText(R.string.set);
        setNegativeButtonText(R.string.cancel);
    }

    @Override
    protected View onCreateDialogView() {
        // A fresh list view is built each time the dialog opens, so onBindDialogView has to attach
        // the adapter and restore the checked row.
        mListView = new ListView(getContext());
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return mListView;
    }

    @Override
    protected void onBindDialogView(View view){
        super.onBindDialogView(view);
        mListView.setAdapter(mDeviceAdapter);
        updateChoice();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult){
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            int pos = mListView.getCheckedItemPosition();
            if ((pos != ListView.INVALID_POSITION) && pos < mDevices.size()) {
                // For address "addr1" and name "Vest" this stores "addr1--Vest", while mAddress
                // keeps only "addr1". A listener that rejects the value leaves both unchanged.
                String value = mDevices.get(pos).get("address") + "--" + mDevices.get(pos).get("name");
                if(callChangeListener(value)){
                    persistString(value);
                    mAddress = mDevices.get(pos).get("address");
                }
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        Log.d(TAG, "onGetDefaultValue :"+ a.getString(index));
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            if (defaultValue == null) {
                // With no default value, the none string is what comes back when nothing has been
                // persisted yet.
                mAddress = getPersistedString(mCtx.getString(R.string.none));
            } else {
                mAddress = getPersistedString(defaultValue.toString());
            }
        } else {
            mAddress = defaultValue.toString();
        }
        // The list is matched by address, the part of the stored value before "--".
        mAddress = mAddress.split("--")[0];
        Log.d(TAG, "onSetInitialValue: " + mAddress);
    }

    public void addDevice(String address, String name) {
        // Rows count as duplicates only when name and address both match, because HashMap equality
        // compares every entry.
        HashMap<String, String> device = new HashMap<String, String>();
        device.put("name", name);
        device.put("address", address);
        // check if device is already in list
        if (mDevices.contains(device)) return;
        else {
            //if list view current position -1 then we have yet to make a selection
            if (mListView != null && mListView.getCheckedItemPosition() != ListView.INVALID_POSITION) {
                // The new row may shift positions after sorting, so the checked row's address is
                // first copied into mAddress. That keeps the selection on the same device.
                if (mListView.getCheckedItemPosition() < mDevices.size()) {
                    mAddress = mDevices.get(mListView.getCheckedItemPosition()).get("address");
                }
            }
            mDevices.add(device);
        }
        //sort so that None is first and the rest is in alphabetical order
        Collections.sort(mDevices, new Comparator<Map<String,String>>() {
            @Override
            public int compare(Map<String, String> lhs, Map<String, String> rhs) {
                // The none entry is recognised by its shown name and sorts ahead of every other
                // row. The others are ordered by name with String.compareTo, which is
                // case-sensitive.
                if (lhs.get("name").equals(mCtx.getString(R.string.none)))
                    return -1;
                else if (rhs.get("name").equals(mCtx.getString(R.string.none)))
                    return 1;
                else return lhs.get("name").compareTo(rhs.get("name"));
            }
        });
        mDeviceAdapter.notifyDataSetChanged();
        updateChoice();
    }

    public void clear() {
        if (mListView != null && mListView.getCheckedItemPosition() != ListView.INVALID_POSITION) {
            mListView.setItemChecked(ListView.INVALID_POSITION, true);
        }
        mDevices.clear();
        HashMap<String, String> noneDevice = new HashMap<String, String>();
        noneDevice.put("name", mCtx.getString(R.string.none));
        noneDevice.put("address", mCtx.getString(R.string.none));
        mDevices.add(noneDevice);
        mDeviceAdapter.notifyDataSetChanged();
        updateChoice();
    }

    /**
     * Checks the first row whose address equals mAddress. If no row matches, the list view's
     * current check is left as it is. Does nothing before the dialog view exists.
     */
    void updateChoice() {
        if(mListView == null ) {
            return;
        }

        int index = 0;
        for(Map<String, String> device : mDevices) {
            if(device.get("address").equals(mAddress)){
                mListView.setItemChecked(index, true);
                break;
            }
            ++index;
        }
    }

}
