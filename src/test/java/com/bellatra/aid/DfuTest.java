/*
 * Drives DfuActivity through a full firmware update. Opening the screen stops ConnectionService
 * and starts a legacy LE scan, which lists only units advertising the update service. Choosing one
 * starts DfuService with that unit's address and the firmware for the given hardware version.
 * Progress broadcasts update the text until completion clears the list and scanning resumes.
 * Pausing or closing the screen starts ConnectionService again, including when an update ended
 * while the screen was away.
 */
package com.bellatra.aid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuBaseService;

/** Job 15: the firmware update of a unit in update mode. */
public class DfuTest extends AppHarness {
    /**
     * The same UUID that BLEAdvertisingDataTest expects from its 128-bit list; only units
     * advertising it are listed as update targets.
     */
    static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");

    /** An advertisement: a 128-bit UUID list and a complete local name. */
    static byte[] advertisement(UUID uuid, String name) {
        // Allocates one byte more than the two entries written, so the array ends in a zero byte,
        // which the parser reads as an empty entry and stops at.
        ByteBuffer data = ByteBuffer.allocate(19 + 2 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian order puts the least significant half first and reverses each half, giving
        // the byte order a 128-bit UUID has in advertising data.
        data.put((byte) 17).put((byte) 7).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        data.put((byte) (name.length() + 1)).put((byte) 9).put(name.getBytes());
        return data.array();
    }

    void progress(int percent) {
        // Sent locally, the way the DFU library reports progress, for the address of the unit
        // chosen below.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, percent)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "AA:00:00:00:00:09"));
        idle();
    }

    @Test
    public void updatesTheChosenUnitWithItsHardwaresFirmware() {
        // The hardware_version extra selects both the instructions text and the firmware resource
        // used later.
        ActivityController<DfuActivity> controller = Robolectric.buildActivity(DfuActivity.class,
                new Intent(app, DfuActivity.class).putExtra("hardware_version", "1242")).setup();
        DfuActivity activity = controller.get();
        assertEquals(app.getString(R.string.instructions_1242),
                ((TextView) activity.findViewById(R.id.instructions)).getText().toString());
        // Opening the screen stops ConnectionService so it does not hold the units during the
        // update.
        assertEquals(ConnectionService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // An AID unit is not an update target and is not listed.
        scan.onLeScan(adapter.getRemoteDevice("AA:00:00:00:00:08"), -60, advertisement(AIDCallback.AID_SERVICE, "Front-1"));
        scan.onLeScan(adapter.getRemoteDevice("AA:00:00:00:00:09"), -60, advertisement(DFU_SERVICE, "DfuTarg"));
        // The same target seen twice is listed once.
        scan.onLeScan(adapter.getRemoteDevice("AA:00:00:00:00:09"), -60, advertisement(DFU_SERVICE, "DfuTarg"));
        idle();
        ListView list = activity.findViewById(R.id.dfu_list);
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        Intent dfu = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals("AA:00:00:00:00:09", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The firmware resource matches the hardware version passed in, here 1242.
        assertEquals(R.raw.firmware_1242, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));
        // The scan stops as soon as the update begins.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        progress(42);
        TextView text = activity.findViewById(R.id.progress_text);
        // Progress shows as text starting "Uploading 42%"; the message reports the full text if
        // the check fails.
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("Uploading 42%"));
        progress(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(app.getString(R.string.dfu_status_completed), text.getText().toString());
        // Completion empties the list and restarts the scan with the same callback.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(scan, shadowOf(adapter).getSingleLeScanCallback());

        // Leaving the screen starts ConnectionService again.
        controller.pause();
        assertEquals(ConnectionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // An update that ends while the screen is away: closing it stops the scan and restarts the service.
        controller.resume();
        scan.onLeScan(adapter.getRemoteDevice("AA:00:00:00:00:09"), -60, advertisement(DFU_SERVICE, "DfuTarg"));
        idle();
        shadowOf(list).performItemClick(0);
        controller.pause();
        progress(DfuBaseService.PROGRESS_COMPLETED);
        // Clears the started services so the assertion below sees only what closing the screen
        // starts.
        shadowOf(app).clearStartedServices();
        controller.stop().destroy();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(ConnectionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
