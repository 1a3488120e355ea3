package com.bellatra.aid;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app as Android does, with Robolectric as its host (a phone with Bluetooth on): the
 * manifest's launcher activity, then the service it starts, and prints what the screen shows. The
 * README's start command runs it; the test run leaves it out.
 */
public class AppStart extends AppHarness {
    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        runService();
        System.out.println("== " + activity.getTitle());
        print(activity.findViewById(android.R.id.content));
    }

    static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
