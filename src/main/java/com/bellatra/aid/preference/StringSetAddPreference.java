package com.bellatra.aid.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.util.Log;

import java.util.Set;
import java.util.TreeSet;

/**
 * Custom preference type that handles Stringsets. Brings up an EditText dialog
 * after clicking and adds the entered text to the set stored under its key.
 */
public class StringSetAddPreference extends EditTextPreference {

    private static final String TAG = "StringSetAddPreference";

    public StringSetAddPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Not persisted, so the base class never writes the entered text as a plain string under
        // the same key as the string set.
        setPersistent(false);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A cancelled dialog leaves the set unchanged.
        if (positiveResult) {
            SharedPreferences sharedPrefs = getSharedPreferences();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // Copied because the set returned by getStringSet must not be modified. A duplicate
            // entry collapses, and empty text is added as is.
            Set<String> set = new TreeSet<>(sharedPrefs.getStringSet(getKey(), new TreeSet<>()));

            Log.d(TAG, "Adding " + getEditText().getText().toString() + " to the list of numbers in " + getKey());
            set.add(getEditText().getText().toString());

            Log.d(TAG, getKey() + " has " + set.size() + " entries");
            editor.putStringSet(getKey(), set);

            editor.apply();
        }
    }
}
