/*
 * A settings row that shows one string from a string set and deletes it when its button is
 * pressed. The displayed string comes from setDefaultValue, and the set lives in shared
 * preferences under the row's key. The row itself never persists a value.
 */
package com.bellatra.aid.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bellatra.aid.R;

import java.util.Set;
import java.util.TreeSet;

public class StringSetDeletePreference extends Preference {

    private static final String TAG = "StringSetDeletePreference";
    String value;

    public StringSetDeletePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
        setLayoutResource(R.layout.delete_entry);
    }

    public StringSetDeletePreference(Context context) {
        super(context);
        setPersistent(false);
        setLayoutResource(R.layout.delete_entry);
    }

    /**
     * Takes over the default value as the entry this row displays, which is why it is cast to
     * String and not written to preferences.
     */
    @Override
    public void setDefaultValue(Object defaultValue) {
        value = (String) defaultValue;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView tv = view.findViewById(R.id.string_value);
        ImageButton button = view.findViewById(R.id.delete_button);
        tv.setText(value);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The value to remove is read back from the TextView, so it is whatever onBindView
                // last displayed.
                String valueToRemove = tv.getText().toString();
                Log.d(TAG, "Removing sms number " + valueToRemove);

                SharedPreferences sharedPrefs = getSharedPreferences();
                SharedPreferences.Editor editor = getEditor();
                // Edits a copy, because SharedPreferences forbids changing the set returned by
                // getStringSet. Removing a value that is no longer in the set still writes back an
                // unchanged set.
                Set<String> set = new TreeSet<>(sharedPrefs.getStringSet(getKey(), new TreeSet<>()));

                set.remove(valueToRemove);
                editor.putStringSet(getKey(), set);
                editor.apply();
            }
        });
    }
}
