package com.bellatra.aid;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Parses a BLE advertising payload, a run of length-type-value entries. The length byte counts the
 * type byte plus the value.
 */
public class BLEAdvertisingData {
    private final String TAG = BLEAdvertisingData.class.getSimpleName();
    private ArrayList<UUID> uuids = new ArrayList<UUID>();
    private Map<UUID, byte[]> serviceData = new HashMap<UUID, byte[]>();
    private String deviceName;
    private ByteBuffer buffer;

    public BLEAdvertisingData(byte[] data) {
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int result = -1;
        // Stops with fewer than 3 bytes left, or when an entry returns 0 (zero length, bad length,
        // or type 0).
        while (buffer.remaining() > 2 && result != 0) {
            result = parseNextEntry();
        }

    }

    public String getDeviceName() {
        return deviceName;
    }

    public List<UUID> getUuids() { return uuids; }

    public byte[] getServiceData(UUID uuid) {
        return serviceData.get(uuid);
    }

    private int parseNextEntry() {
        // The length byte is signed, so lengths of 128 to 255 read as negative and are rejected
        // below.
        int entry_len = buffer.get();
        if (entry_len == 0) return 0;
        // A length running past the end stops parsing instead of reading beyond the buffer.
        if (entry_len < 0 || entry_len > buffer.remaining()) return 0;
        int entry_type = buffer.get();
        // entry_len includes the entry type byte, so take it off
        entry_len -= 1;
        switch (entry_type) {
            // Types 2/3 hold 16-bit UUID lists, 6/7 hold 128-bit UUID lists, 8/9 hold the local
            // name, and 22 holds service data keyed by a 16-bit UUID.
            case 2:
            case 3:
                while (entry_len >= 2) {
                    addShortUUID();
                    entry_len -= 2;
                }
                break;
            case 6:
            case 7:
                while (entry_len >= 16) {
                    //128 bit uuid so read little endian
                    addLongUUID();
                    entry_len -= 16;
                }
                break;
            case 8:
            case 9:
                setName(entry_len);
                break;
            case 22:
                //service data beginning with 16 bit uuid, read rest into data.
                if (entry_len < 2) {
                    ((Buffer) buffer).position(buffer.position() + (entry_len));
                    break;
                }
                addServiceData(entry_len);
                break;
            default:
                // Advertising data field not recognized, skip past it
                ((Buffer) buffer).position(buffer.position() + (entry_len));
        }
        return entry_type;
    }

    private void addServiceData(int len) {
        UUID u = addShortUUID();
        byte[] serviceDataPayload = new byte[len - 2];
        buffer.get(serviceDataPayload);
        serviceData.put(u, serviceDataPayload);
    }

    private void setName(int nameLength) {
        byte[] deviceNameBytes = new byte[nameLength];
        buffer.get(deviceNameBytes);
        // Name bytes are decoded with the platform default charset.
        deviceName = new String(deviceNameBytes);
    }

    // buffer position will point past 2 bytes to next entry
    private UUID addShortUUID() {
        // Expands a 16-bit UUID into the Bluetooth base UUID, e.g. 0x180D gives
        // 0000180d-0000-1000-8000-00805f9b34fb. Negative shorts still print as four hex digits,
        // e.g. 0xFFFF gives 0000ffff.
        UUID u = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort()));
        uuids.add(u);
        return u;
    }

    // buffer position will point past 16 bytes to next entry
    private UUID addLongUUID() {
        //128 bit uuid so read little endian
        long ll, ml;
        // The whole 128-bit value is little-endian, so the first long read is the least
        // significant half.
        ll = buffer.getLong();
        ml = buffer.getLong();
        UUID u = new UUID(ml, ll);
        uuids.add(u);
        return u;
    }

}
