/*
 * Runs the DFU library's upload and opens DfuActivity when its notification is tapped.
 */
package com.bellatra.aid;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return DfuActivity.class;
	}
}
