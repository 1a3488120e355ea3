/*
 * Holds the last known state of one device, keyed by its Bluetooth address, and turns messages
 * from AIDCallback into field updates and AIDDeviceListener calls. connect posts connectGatt onto
 * ConnectionHandler with a new AIDCallback that reports back to that same handler. It also starts
 * a timeout that calls disconnect unless MSG_SETUP_COMPLETE cancels it first. Disconnecting
 * through disconnect or setState clears every value read from the device while the address stays.
 */
package com.bellatra.aid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class AIDDevice {
    static final String TAG = AIDDevice.class.getSimpleName();
    
    /**
     * Setup must finish within 20 seconds of connect, or timeoutRunnable disconnects.
     */
    private static final int BLE_CONNECT_TIMEOUT = 20000; // in ms
    
    /**
     * Bit masks over injuryStatus: bit 0 for upper, bit 1 for lower.
     */
    private static final int INJURY_UPPER = 1;
    private static final int INJURY_LOWER = 2;
    
    private String address;
    private String name;
    private String serialNumber;
    private String swVersion;
    private String hwVersion;
    /**
     * -1 until a value is received, and again after reset.
     */
    private int batteryLevel;
    private int injuryStatus;
    private int state;
    private boolean badPanel;
    private BluetoothGatt gatt;
    private ConnectionHandler handler;
    /**
     * One instance, so removeCallbacks in cancelConnectTimer matches the runnable that
     * setConnectTimer posted.
     */
    private Runnable timeoutRunnable;
    private Context ctx;
    
    public AIDDevice(Context context, AIDDeviceListener listener) {
        // Uses the R.string.none text for address and name, which isConfigured treats as not
        // configured.
        this(context, listener, context.getString(R.string.none), context.getString(R.string.none));
    }
    
    public AIDDevice(Context context, AIDDeviceListener listener, String address, String name) {
        this.address = address;
        this.name = name;
        serialNumber = "";
        swVersion = "";
        hwVersion = "";
        batteryLevel = -1;
        injuryStatus = -1;
        state = BluetoothProfile.STATE_DISCONNECTED;
        badPanel = false;
        
        handler = new ConnectionHandler(this, listener);
        
        ctx = context;
        
        timeoutRunnable = () -> disconnect();
    }
    
    public boolean isConfigured() {
        return (address != null && !address.isEmpty() && !address.equals(ctx.getString(R.string.none)));
    }
        
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!AIDDevice.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final AIDDevice other = (AIDDevice)obj;
        
        // Equality goes by address alone, matching hashCode; two devices with null addresses are
        // not equal.
        if (this.address != null && other.getAddress() != null && this.address.equals(other.getAddress())) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Overload, not an override: compares against a raw address string.
     */
    public boolean equals(String addr) {
        return (this.address != null && addr != null && this.address.equals(addr));
    }

    @Override
    public int hashCode() {
        return address.hashCode() * 17;
    }
    
    /**
     * The state is set and the timeout started before the connect is posted, so the timer also
     * covers a connectGatt that never calls back. autoConnect is false, so the stack makes a
     * direct attempt.
     */
    public void connect(BluetoothAdapter adapter) {
        state = BluetoothProfile.STATE_CONNECTING;
        setConnectTimer();
        final BluetoothDevice remoteDevice = adapter.getRemoteDevice(address);
        
        handler.post(() -> {
            // TRANSPORT_LE selects the low-energy transport on API 23 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = remoteDevice.connectGatt(ctx, false, new AIDCallback(ctx, handler),
                        BluetoothDevice.TRANSPORT_LE);
            }
            else {
                gatt = remoteDevice.connectGatt(ctx, false, new AIDCallback(ctx, handler));
            }
            if (gatt == null) {
                Log.e(TAG, "connectGatt returned null!");
            }
        });
    }
    
    /**
     * Also what the timeout runs. The gatt is closed but the reference is kept; isConnected still
     * returns false because state becomes STATE_DISCONNECTED.
     */
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        state = BluetoothProfile.STATE_DISCONNECTED;
        reset();
    }
    
    public boolean isConnected() {
        // True when a gatt exists for this same address and state is STATE_CONNECTED, which the
        // handler sets on MSG_SETUP_COMPLETE.
        return (gatt != null && gatt.getDevice().getAddress().equals(address) && 
                state == BluetoothProfile.STATE_CONNECTED);
    }
    
    @Override
    public String toString() {
        return String.format("%s <%s>", name, address);
    }
    
    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getInjuryStatus() {
        return injuryStatus;
    }

    public void setInjuryStatus(int injuryStatus) {
        this.injuryStatus = injuryStatus;
    }

    public int getState() {
        return state;
    }

    /**
     * STATE_DISCONNECTED closes and drops the gatt and clears the read values, so gatt must be
     * non-null when this is called with that state.
     */
    public void setState(int state) {
        this.state = state;
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            gatt.close();
            gatt = null;
            reset();
        }
    }

    public boolean getUpperInjury() {
        // -1 has every bit set, so without this check an unread status would report both injuries.
        if (injuryStatus == -1) {
            return false;
        }
        
        // For example, status 3 makes upper and lower both true, and 2 gives lower only.
        return ((injuryStatus & INJURY_UPPER) != 0);
    }

    public boolean getLowerInjury() {
        if (injuryStatus == -1) {
            return false;
        }
        
        return ((injuryStatus & INJURY_LOWER) != 0);
    }
    
    public boolean getBadPanel() {
        return badPanel;
    }
    
    public void setBadPanel(boolean bad) {
        badPanel = bad;
    }
    
    private void setConnectTimer() {
        // A timer left from an earlier attempt would cut this one short.
        cancelConnectTimer();
        handler.postDelayed(timeoutRunnable, BLE_CONNECT_TIMEOUT);
    }
    
    private void cancelConnectTimer() {
        handler.removeCallbacks(timeoutRunnable);
    }
    
    /**
     * Keeps address, so the same object can connect again; name comes back with
     * MSG_SETUP_COMPLETE.
     */
    private void reset() {
        name = "";
        serialNumber = "";
        swVersion = "";
        hwVersion = "";
        batteryLevel = -1;
        injuryStatus = -1;
        badPanel = false;
    }
    
    /**
     * Marks a bad panel and notifies the listener when the text splits on whitespace or '/' into
     * exactly four words with "fp" second, as in "a fp b c" or "a/fp/b/c"; any other text is
     * ignored.
     */
    private void processLogMessage(String message) {
        if (message.isEmpty()) {
            return;
        }

        String[] words = message.split("[\\s/]");
        if (words.length == 4 && words[1].equals("fp")) {
           setBadPanel(true);
           handler.listener.onFalsePositive();
        }
    }

    /**
     * Runs on the looper of the thread that built the device; AIDCallback posts its delayed GATT
     * requests here and sends its results here, so those steps run on that thread too.
     */
    static class ConnectionHandler extends Handler {
        AIDDevice device;
        AIDDeviceListener listener;
        
        ConnectionHandler(AIDDevice device, AIDDeviceListener listener) {
            this.device = device;
            this.listener = listener;
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AIDCallback.MSG_DISCONNECT:
                    Log.d(TAG, "Device " + device + " disconnected");
                    // setState closes the gatt before the listener hears of the drop.
                    device.setState(BluetoothProfile.STATE_DISCONNECTED);
                    listener.updateConnection(device);
                    break;
                case AIDCallback.MSG_SETUP_COMPLETE:
                    Log.d(TAG, "Finished setting up device " + device);
                    // Cancelling first keeps the pending timeout from disconnecting a device that
                    // has just finished setup.
                    device.cancelConnectTimer();
                    device.setState(BluetoothProfile.STATE_CONNECTED);
                    device.setName(msg.getData().getString("name"));
                    
                    listener.updateConnection(device);
                    listener.updateName(device);
                    break;
                case AIDCallback.MSG_SERIAL:
                    String serial = msg.getData().getString("serial");
                    device.setSerialNumber(serial);
                    listener.updateSerial(device);
                    break;
                case AIDCallback.MSG_HARDWARE:
                    String hw = msg.getData().getString("hardware");
                    device.setHwVersion(hw);
                    listener.updateHardwareVersion(device);
                    break;
                case AIDCallback.MSG_SOFTWARE:
                    String sw = msg.getData().getString("software");
                    device.setSwVersion(sw);
                    listener.updateSoftwareVersion(device);
                    break;
                case AIDCallback.MSG_BATTERY:
                    // arg1 holds the first value byte, already sign-extended by AIDCallback.
                    device.setBatteryLevel(msg.arg1);
                    listener.updateBattery(device);
                    break;
                case AIDCallback.MSG_INJURY:
                    device.setInjuryStatus(msg.arg1);
                    listener.updateInjury(device);
                    break;
                case AIDCallback.MSG_LOG:
                    // A log message without the "fp" string is dropped.
                    if (msg.getData().getString("fp") != null) {
                        device.processLogMessage(msg.getData().getString("fp"));
                    }
                    break;
                case AIDCallback.MSG_RESTART:
                    listener.onRestartRequired();
                    break;
                default:
                    break;
            }
        }
    }
}
