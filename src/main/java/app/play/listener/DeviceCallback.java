/*
 * Device callback pair: a notice that a device was removed, and a yes-or-no test on a device.
 */
package app.play.listener;

import app.play.model.DeviceInfo;

public interface DeviceCallback {
    void onDeviceRemoved(DeviceInfo deviceInfo);
    boolean accept(DeviceInfo deviceInfo);
}
