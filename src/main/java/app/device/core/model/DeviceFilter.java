package app.device.core.model;

import app.play.model.LoginRequest;

/**
 * The request part of a channel list query (DeviceManager.getChildDevices' LoginRequest) under the
 * name PreviewFragment uses.
 */
public class DeviceFilter extends LoginRequest {
}
