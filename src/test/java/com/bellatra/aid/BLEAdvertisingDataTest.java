/*
 * Checks how BLEAdvertisingData splits raw advertising bytes into entries made of a length byte, a
 * type byte and data, where the length counts the type and data. One test reads 16-bit and 128-bit
 * UUID lists, the complete name and service data; the other shows where parsing stops early and
 * which short entries are only skipped.
 */
package com.bellatra.aid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.List;
import java.util.UUID;

/** The advertising payload parser that DfuActivity picks update targets with. */
public class BLEAdvertisingDataTest {
    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        // Casting keeps the low eight bits, so values from 128 to 255 such as 0xFF become negative
        // bytes with the same bit pattern.
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        return data;
    }

    @Test
    public void readsUuidListsNameAndServiceData() {
        BLEAdvertisingData data = new BLEAdvertisingData(bytes(
                2, 0x01, 0x06,                                 // flags: skipped
                5, 0x03, 0x0D, 0x18, 0xFF, 0xFF,               // 16-bit list
                17, 0x07, 0x23, 0xD1, 0xBC, 0xEA, 0x5F, 0x78, 0x23, 0x15,
                0xDE, 0xEF, 0x12, 0x12, 0x30, 0x15, 0x00, 0x00, // 128-bit list
                4, 0x09, 'A', 'I', 'D',                        // complete name
                5, 0x16, 0x0F, 0x18, 0x55, 0x01));             // battery service data
        // 16-bit values are widened onto the Bluetooth base UUID, and the UUID at the front of
        // service data is listed along with the advertised service lists.
        assertEquals(List.of(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("00001530-1212-efde-1523-785feabcd123"),
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")), data.getUuids());
        assertEquals("AID", data.getDeviceName());
        assertArrayEquals(bytes(0x55, 0x01), data.getServiceData(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")));
    }

    @Test
    public void stopsAtABadLengthOrAnEmptyEntry() {
        // Length 9 claims nine bytes but only eight follow, so parsing ends there and even the
        // well-formed name after it is lost.
        assertEquals(List.of(), new BLEAdvertisingData(bytes(9, 0x03, 0x0D, 0x18, 4, 0x09, 'A', 'I', 'D')).getUuids());
        assertNull(new BLEAdvertisingData(bytes(0x90, 0x09, 'A', 'I', 'D')).getDeviceName());
        // A zero length ends parsing, so the name entry after it is never read.
        assertNull(new BLEAdvertisingData(bytes(0, 4, 0x09, 'A', 'I', 'D')).getDeviceName());
        // Service data too short for its UUID is skipped.
        BLEAdvertisingData data = new BLEAdvertisingData(bytes(2, 0x16, 0x0F, 4, 0x09, 'A', 'I', 'D'));
        // The service-data entry holds one byte, too short for a 16-bit UUID, so it adds nothing
        // while parsing carries on to the name.
        assertEquals(List.of(), data.getUuids());
        assertEquals("AID", data.getDeviceName());
    }
}
