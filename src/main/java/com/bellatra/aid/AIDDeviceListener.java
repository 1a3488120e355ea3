/*
 * Receives AIDDevice changes, each with the changed device, plus signals for a matching
 * false-positive log entry and a required restart.
 */
package com.bellatra.aid;

public interface AIDDeviceListener {
    public void updateBattery(AIDDevice device);
    public void updateInjury(AIDDevice device);
    public void updateConnection(AIDDevice device);
    public void updateName(AIDDevice device);
    public void updateSerial(AIDDevice device);
    public void updateHardwareVersion(AIDDevice device);
    public void updateSoftwareVersion(AIDDevice device);
    public void onFalsePositive();
    public void onRestartRequired();
}
