package app.play.core.exception;

import app.device.core.error.RequestException;

/**
 * A device's channel list could not be got (what DeviceManager.getChildDevices throws).
 */
public class DeviceException extends RequestException {
}
