/*
 * Drives the GATT session for one device as a chain of Android Bluetooth callbacks. A successful
 * connect starts service discovery, discovery builds a fixed list of characteristics, each is read
 * in turn, and then notifications are enabled on the entries marked for them. The chain stays
 * serialized because each step starts only from the callback of the step before it. Discovery,
 * reads, descriptor writes and retries are posted to the handler after BT_DELAY milliseconds. The
 * list, its iterator cursor and one retry counter are shared by all these callbacks, and results
 * leave as Message objects sent to the handler given to the constructor.
 */
package com.bellatra.aid;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

class AIDCallback extends BluetoothGattCallback {
    static final String TAG = AIDCallback.class.getSimpleName();
    
    /**
     * Shared by every retry path below (connect, discovery, reads and descriptor writes) and not
     * cleared on success here, so the limit counts failures across the whole session: the eleventh
     * failure in total sends MSG_RESTART instead of retrying.
     */
    static final int RETRY_COUNT = 10;
    /**
     * Milliseconds to wait, via handler.postDelayed, before each GATT request issued from these
     * callbacks.
     */
    static final int BT_DELAY = 20;

    /**
     * Battery, device information and their characteristics use the Bluetooth base UUID form for
     * standard 16-bit assigned numbers; the AID service and its two characteristics are 128-bit
     * UUIDs sharing one base.
     */
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_CHAR = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID AID_SERVICE  = UUID.fromString("d93d1001-9591-4dc0-946e-c01c4bddf68e");
    static final UUID AID_INJURY_CHAR = UUID.fromString("d93d1002-9591-4dc0-946e-c01c4bddf68e");
    static final UUID AID_LOG_CHAR = UUID.fromString("d93d1003-9591-4dc0-946e-c01c4bddf68e");
    static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID SERIAL_CHAR = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    static final UUID HARDWARE_CHAR = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    static final UUID SOFTWARE_CHAR = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    
    /**
     * Client Characteristic Configuration descriptor: writing ENABLE_NOTIFICATION_VALUE to it is
     * what asks the peripheral to send notifications.
     */
    static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    
    /**
     * Every code except MSG_RESTART carries the device address in obj; strings travel in the
     * message's data bundle and byte values in arg1.
     */
    public static final int MSG_LOG = 109;
    public static final int MSG_RESTART = 108;
    public static final int MSG_SOFTWARE = 107;
    public static final int MSG_HARDWARE = 106;
    public static final int MSG_SERIAL = 105;
    public static final int MSG_SETUP_COMPLETE = 104;
    public static final int MSG_INJURY = 103;
    public static final int MSG_BATTERY = 102;
    public static final int MSG_DISCONNECT = 101;
    
    Handler handler;
    Context context;
    BondReceiver receiver;
    
    /**
     * Read list built on service discovery, and the cursor over it; the cursor is rewound to the
     * head of the same list for the notification pass, so both passes walk one ordering.
     */
    List<CharacteristicDescription> chars;
    Iterator<CharacteristicDescription> current;

    int retries = 0;
    /**
     * Set only on a successful connect, so a later STATE_DISCONNECTED reports MSG_DISCONNECT
     * rather than treating a failed attempt as a drop.
     */
    boolean connected = false;
    
    /**
     * One list entry: every entry is read once after discovery, and those with notify set also get
     * notifications enabled afterwards.
     */
    class CharacteristicDescription {
        public UUID serviceUUID;
        public UUID characteristicUUID;
        public boolean notify;

        public CharacteristicDescription(UUID service, UUID characteristic, boolean notify) {
            serviceUUID = service;
            characteristicUUID = characteristic;
            this.notify = notify;
        }
    }

    public AIDCallback(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Sends MSG_SETUP_COMPLETE with the address as obj and the device name under "name", ending
     * connection setup for the receiver.
     */
    private void finishNotification(BluetoothGatt gatt) {
        Log.d(TAG, "Notification setup complete on " + gatt.getDevice().getName());
        Message m = Message.obtain(null, MSG_SETUP_COMPLETE, gatt.getDevice().getAddress());
        m.getData().putString("name", gatt.getDevice().getName());
        handler.sendMessage(m);       
    }
    
    /**
     * Moves the cursor to the next entry with notify set and schedules enabling it. Returns false
     * only when no such entry remains and nothing was done, which tells the caller to call
     * finishNotification. A true result means either a descriptor write is scheduled, and
     * onDescriptorWrite continues the chain, or the skip path below has already finished setup
     * itself.
     */
    private boolean setNextNotification(BluetoothGatt gatt) {
        if (!current.hasNext()) {
            return false;
        }
        
        //advance to next notification in the list
        CharacteristicDescription d = current.next();
        // After the read pass the cursor starts at the list head, so with the list from
        // onServicesDiscovered the first call skips serial, hardware and software and stops on
        // battery; the next two calls take injury and log.
        while (current.hasNext() && !d.notify) {
            d = current.next();
        }
        
        // The loop can also end because the list ran out while still on an entry without notify,
        // leaving nothing to enable.
        if (!d.notify) {
            return false;
        }

        BluetoothGattService service = gatt.getService(d.serviceUUID);
        BluetoothGattCharacteristic c = (service == null) ? null : service.getCharacteristic(d.characteristicUUID);
        // The characteristic or its service is absent on this device, so move straight on,
        // finishing setup if nothing remains.
        if (c == null) {
            if (!setNextNotification(gatt)) {
                finishNotification(gatt);
            }
        }
        else {
            // setCharacteristicNotification only turns on local delivery to
            // onCharacteristicChanged; the descriptor write is what reaches the peripheral, and
            // its result arrives in onDescriptorWrite.
            handler.postDelayed(() -> {
                Log.d(TAG, "set characteristic notification " + c.getUuid().toString());
                gatt.setCharacteristicNotification(c, true);
                BluetoothGattDescriptor desc = c.getDescriptor(CONFIG_DESCRIPTOR);
                // Without the descriptor the peripheral can't be asked to notify, so move on.
                if (desc == null) {
                    if (!setNextNotification(gatt)) {
                        finishNotification(gatt);
                    }
                    return;
                }
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(desc);
            }, BT_DELAY);
        }
        return true;
    }

    /**
     * Carries no address; the handler's owner decides how to restart once the shared retry limit
     * is used up.
     */
    private void restartService() {
        Log.d(TAG, "Restarting ConnectionService.");
        handler.sendMessage(Message.obtain(null, MSG_RESTART));
    }

    /**
     * Precondition: the cursor must have a next entry, since next() is called unchecked. The list
     * from onServicesDiscovered is not empty, and the other callers check hasNext() first.
     * Android's GATT client runs one request at a time, so each read starts only here and its
     * result continues the chain from onCharacteristicRead.
     */
    private void readNextChar(BluetoothGatt gatt) {
        CharacteristicDescription d = current.next();
        BluetoothGattService service = gatt.getService(d.serviceUUID);
        final BluetoothGattCharacteristic c = (service == null) ? null : service.getCharacteristic(d.characteristicUUID);
        // Skips a missing characteristic or service. After the last entry, this starts the
        // notification pass the same way onCharacteristicRead does.
        if (c == null) {
            Log.d(TAG, "characteristic is null");
            if (current.hasNext()) {
                readNextChar(gatt);
            }
            else {
                Log.d(TAG, "Done reading chars, enabling notifications");
                // Rewinds the cursor so setNextNotification can walk the list again for the notify
                // entries.
                current = chars.iterator();
                setNextNotification(gatt);
            }
        }
        else {
            Log.d(TAG, "reading characteristic " + c.getUuid().toString());
            // The value, or a failure status, comes back in onCharacteristicRead.
            handler.postDelayed(() -> gatt.readCharacteristic(c) , BT_DELAY);
        }
    }

    /**
     * A successful connect starts discovery, and a drop after a successful connect reports
     * MSG_DISCONNECT. Any other non-success status retries gatt.connect within the shared limit. A
     * success status with a disconnected state, while never connected, matches no branch and is
     * only logged.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d(TAG, String.format("Connection state change on %s, status %d, new state %d",
        		gatt.getDevice().getAddress(), status, newState));
        
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            handler.postDelayed(() -> gatt.discoverServices(), BT_DELAY);
        }
        else if (connected && newState == BluetoothProfile.STATE_DISCONNECTED) {
            connected = false;
            handler.sendMessage(Message.obtain(null, MSG_DISCONNECT, gatt.getDevice().getAddress()));
        }
        else if (status != BluetoothGatt.GATT_SUCCESS) {
            if (retries++ < RETRY_COUNT) {
                Log.d(TAG, String.format("status error %d on connect, retrying", status));
                handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() { gatt.connect(); }
                                    }, BT_DELAY);
            }
            else {
                Log.d(TAG, "retry limit reached, restarting service");
                restartService();
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(TAG, "services discoverd, status " + status);
        
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (retries++ < RETRY_COUNT) {
                Log.d(TAG, "Retrying service discovery");
                handler.postDelayed(() -> gatt.discoverServices(), BT_DELAY);
            }
            else {
                Log.d(TAG, "retry limit reached, restarting service");
                restartService();
            }
            return;
        }
        
        //create list of characteristics
        chars = new ArrayList<CharacteristicDescription>();
        
        chars.add(new CharacteristicDescription(AIDCallback.DEVICE_INFO_SERVICE,
        		AIDCallback.SERIAL_CHAR,
        		false));
        chars.add(new CharacteristicDescription(AIDCallback.DEVICE_INFO_SERVICE,
        		AIDCallback.HARDWARE_CHAR,
        		false));
        chars.add(new CharacteristicDescription(AIDCallback.DEVICE_INFO_SERVICE,
        		AIDCallback.SOFTWARE_CHAR,
        		false));
        chars.add(new CharacteristicDescription(BATTERY_SERVICE, BATTERY_CHAR, true));
        chars.add(new CharacteristicDescription(AID_SERVICE, AID_INJURY_CHAR, true));
        chars.add(new CharacteristicDescription(AID_SERVICE, AID_LOG_CHAR, true));
        
        //read each characteristic in the list. Calls onCharacteristicRead when
        // characteristic value is available
        current = chars.iterator();
        readNextChar(gatt);
    }

    /**
     * Authentication or encryption failures hand the read to a BondReceiver, which repeats it once
     * bonding finishes. Statuses 133, 137 and other failures retry the same characteristic within
     * the shared limit, though 137 is ignored while a bond is pending. Success publishes the
     * value, then reads the next entry or starts the notification pass.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     final BluetoothGattCharacteristic characteristic,
                                     int status) {
        Log.d(TAG, "onCharacteristicRead, status " + status);
        
        //TODO: any action to take here, or let the user try to connect again?
        if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
                || status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
            Log.d(TAG, "Failed to read characteristic, need to bond with device");
            // A receiver still waiting on an earlier bond is replaced, not left registered.
            if (receiver != null && receiver.state != BluetoothDevice.BOND_BONDED) {
                context.unregisterReceiver(receiver);
            }
            // The new receiver registers itself in its constructor and keeps the characteristic to
            // re-read once bonded; that read's result comes back here and resumes the chain.
            receiver = new BondReceiver(context, gatt, characteristic);
        }
        else if (status == 133) {
            Log.d(TAG, "Mysterious status 133 error, ");
            if (retries++ < RETRY_COUNT) {
                Log.d(TAG, "status 133 on char read, retrying");
                handler.postDelayed(() -> gatt.readCharacteristic(characteristic), BT_DELAY);
            }
            else {
                Log.d(TAG, "retry limit reached, restarting service");
                restartService();
            }
        }
        else if (status == 137) {
            // handle 137 error: retry the read unless bonding is still in progress
            Log.d(TAG, "Status 137 error.");
            
            // While a bond started here is unfinished, the read is left to BondReceiver instead of
            // being retried. receiver stays null until an authentication or encryption failure
            // has been seen.
            if (receiver != null && receiver.state != BluetoothDevice.BOND_BONDED) {
                Log.d(TAG, "Currently bonding, ignoring 137 error..");
            }
            else if (retries++ < RETRY_COUNT) {
                Log.d(TAG, "Retrying read");
                handler.postDelayed(() -> gatt.readCharacteristic(characteristic), BT_DELAY);
            }
            else {
                Log.d(TAG, "retry limit reached, restarting service");
                restartService();
            }

        }
        else if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "Failed to read characteristic " + characteristic.getUuid().toString() +
            		" with status " + status);
            if (retries++ < RETRY_COUNT) {
                Log.d(TAG, "Retrying read");
                handler.postDelayed(() -> gatt.readCharacteristic(characteristic), BT_DELAY);
            }
            else {
                Log.d(TAG, "retry limit reached, restarting service");
                restartService();
            }
        }
        else {
            // getStringValue(0) decodes the value from offset 0 as a string; a null result is only
            // logged, but the chain still moves on below.
            if (SERIAL_CHAR.equals(characteristic.getUuid())) {
                String serial = characteristic.getStringValue(0);
                if (serial != null) {
                    Log.d(TAG, "Serial characteristic read: " + serial);
                    Message msg = Message.obtain(null, MSG_SERIAL, 0, 0, gatt.getDevice().getAddress());
                    msg.getData().putString("serial", serial);
                    handler.sendMessage(msg);
                }
                else {
                    Log.w(TAG, "Error reading serial number");
                }
            }
            else if (HARDWARE_CHAR.equals(characteristic.getUuid())) {
                String hw = characteristic.getStringValue(0);
                if (hw != null) {
                    Log.d(TAG, "Hardware version characteristic read: " + hw);
                    Message msg = Message.obtain(null, MSG_HARDWARE, 0, 0, gatt.getDevice().getAddress());
                    msg.getData().putString("hardware", hw);
                    handler.sendMessage(msg);
                }
                else {
                    Log.w(TAG, "Error reading hardware version");
                }
            }
            else if (SOFTWARE_CHAR.equals(characteristic.getUuid())) {
                String sw = characteristic.getStringValue(0);
                if (sw != null) {
                    Log.d(TAG, "Software version characteristic read: " + sw);
                    Message msg = Message.obtain(null, MSG_SOFTWARE, 0, 0, gatt.getDevice().getAddress());
                    msg.getData().putString("software", sw);
                    handler.sendMessage(msg);
                }
                else {
                    Log.w(TAG, "Error reading software version");
                }
            }
            else if (BATTERY_CHAR.equals(characteristic.getUuid())) {
                // Only the first byte is used, as arg1. It is sign-extended to int, so a level of
                // 100 arrives as 100 but a byte of 200 would arrive as -56.
                byte[] bValue = characteristic.getValue();
                if (bValue != null) {
                    Log.d(TAG, "Battery characteristic read: " + bValue[0]);
                    handler.sendMessage(Message.obtain(null, MSG_BATTERY, bValue[0], 0, gatt.getDevice().getAddress()));
                }
                else {
                    Log.w(TAG, "Error reading battery level");
                }
            }
            else if (AID_INJURY_CHAR.equals(characteristic.getUuid())) {
                byte[] bValue = characteristic.getValue();
                if (bValue != null) {
                    Log.d(TAG, "Injury characteristic read: " + bValue[0]);
                    handler.sendMessage(Message.obtain(null, MSG_INJURY, bValue[0], 0, gatt.getDevice().getAddress()));
                }
                else {
                    Log.w(TAG, "Error reading injury status");
                }
            }
            else if (AID_LOG_CHAR.equals(characteristic.getUuid())) {
            	
                // The log string goes under the "fp" key, which AIDDevice passes to
                // processLogMessage.
                String log = characteristic.getStringValue(0);
                if (log != null) {
                    Log.d(TAG, "Log version characteristic read: " + log);
                    Message msg = Message.obtain(null, MSG_LOG, 0, 0, gatt.getDevice().getAddress());
                    msg.getData().putString("fp", log);
                    handler.sendMessage(msg);
                }
                else {
                    Log.w(TAG, "Error reading log");
                }
            }
            else {
                Log.d(TAG, "Unknown characteristic changed: " + characteristic.getUuid().toString());
            }

            // Reached only after a successful read, so a retried or bonding read holds the chain
            // on the same entry until it succeeds.
            if (current.hasNext()) {
                readNextChar(gatt);
            }
            else {
                Log.d(TAG, "Done reading chars, enabling notifications");
                current = chars.iterator();
                setNextNotification(gatt);
            }
        }
    }
    
    /**
     * Handles notifications for the three notify entries, sending the same messages as their
     * reads. It never moves the cursor, so it can arrive at any time once notifications are on.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (BATTERY_CHAR.equals(characteristic.getUuid())) {
            byte[] bValue = characteristic.getValue();
            if (bValue != null) {
                Log.d(TAG, "Battery characteristic updated: " + bValue[0]);
                handler.sendMessage(Message.obtain(null, MSG_BATTERY, bValue[0], 0, gatt.getDevice().getAddress()));
            }
            else {
                Log.w(TAG, "Error reading battery level notification");
            }
        }
        else if (AID_INJURY_CHAR.equals(characteristic.getUuid())) {
            byte[] bValue = characteristic.getValue();
            if (bValue != null) {
                Log.d(TAG, "Injury characteristic updated: " + bValue[0]);
                handler.sendMessage(Message.obtain(null, MSG_INJURY, bValue[0], 0, gatt.getDevice().getAddress()));
            }
            else {
                Log.w(TAG, "Error reading injury status");
            }
        }
        else if (AID_LOG_CHAR.equals(characteristic.getUuid())) {
            String log = characteristic.getStringValue(0);
            if (log != null) {
                Log.d(TAG, "Log version characteristic updated: " + log);
                Message msg = Message.obtain(null, MSG_LOG, 0, 0, gatt.getDevice().getAddress());
                msg.getData().putString("fp", log);
                handler.sendMessage(msg);
            }
            else {
                Log.w(TAG, "Error reading log");
            }
        }
        else {
            Log.d(TAG, "Unknown characteristic changed: " + characteristic.getUuid().toString());
        }
    }

    /**
     * A successful write enables the next notify entry or, when none is left, sends
     * MSG_SETUP_COMPLETE; a failed one is rewritten within the shared limit.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, "onDescriptorWrite status " + status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
        	if (retries++ < RETRY_COUNT) {
                Log.d(TAG, "Retrying notification setup");
        		handler.postDelayed(() ->  gatt.writeDescriptor(descriptor), BT_DELAY);
        	}
        	else {
                Log.d(TAG, "retry limit reached, restarting service");
                restartService();
        	}
        }
        else {
            if (!setNextNotification(gatt)) {
                finishNotification(gatt);
            }
        }
    }
    
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Log.d(TAG, String.format("Device %s rssi %d",
        		gatt.getDevice().getAddress(), rssi));
    }

    /**
     * Waits for a bond-state broadcast reporting BOND_BONDED, then repeats the read that failed
     * for lack of bonding and unregisters itself. Registration happens in the constructor, so
     * creating one starts the listening.
     */
    static class BondReceiver extends BroadcastReceiver {
        Context mContext;
        BluetoothGatt mGatt;
        BluetoothGattCharacteristic mCharacteristic;
        /**
         * Last bond state received; stays 0 until the first broadcast, and AIDCallback reads it to
         * tell whether a bond it started is still pending.
         */
        public int state;
        
        public BondReceiver(Context ctx, BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            mGatt = gatt;
            mCharacteristic = ch;
            mContext = ctx;
            
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mContext.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            Log.d(TAG, "Received bond action " + action);
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // BluetoothDevice.ERROR is stored when the extra is missing, which counts as not
                // bonded.
                state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                		BluetoothDevice.ERROR);
                
                Log.d(TAG, "New Bond state " + state);
                if (state == BluetoothDevice.BOND_BONDED) {
                    mGatt.readCharacteristic(mCharacteristic);
                    // Because the receiver unregisters itself here, AIDCallback only unregisters
                    // an earlier receiver whose state is not BOND_BONDED.
                    mContext.unregisterReceiver(this);
                }
            }
        }
    }
}
