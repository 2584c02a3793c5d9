// Stand-in for the cloud server SDK's per-channel alarm settings (com.Player.web.response.DevAlarmInfo),
// as ClientCore stores them for one device id.
package com.Player.web.response;

import java.io.Serializable;

public class DevAlarmInfo implements Serializable {
    /** 1 = alarm notifications on, 2 = off. */
    public int notifyState = 2;
    /** The alarm event codes that raise a notification, joined by ',' (e.g. "2,3,10"). */
    public String alarmTypes = "";
    /** Six notify slots: the kind of each (0 = empty) and its parameter (for a phone, its id). */
    public int[] notifyTypes = new int[6];
    public String[] notifyParams = {"", "", "", "", "", ""};
}
