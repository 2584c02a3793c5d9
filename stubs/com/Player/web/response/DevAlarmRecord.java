// Stand-in for the cloud server SDK's alarm record (com.Player.web.response.DevAlarmRecord): one
// alarm a device raised, as ClientCore stores it.
package com.Player.web.response;

import java.io.Serializable;

public class DevAlarmRecord implements Serializable {
    public String alarmId;
    /** The DevItemInfo.deviceId of the channel (or device) that raised it. */
    public String deviceId;
    /** When it was raised, in milliseconds since the epoch. */
    public long alarmTime;
    /** Alarm event code: 2 motion, 3 blind, 4 loss, 10 cross, 11 area, 12 in, 13 out, ... */
    public int alarmEvent;
}
