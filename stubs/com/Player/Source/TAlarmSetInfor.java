// Stand-in for the camera SDK's alarm settings record (com.Player.Source.TAlarmSetInfor): a
// device's alarm settings as the cloud server (com.Player.web.response.DevAlarmInfo) keeps them,
// in the SDK's flat form.
package com.Player.Source;

import com.Player.web.response.DevAlarmInfo;

public class TAlarmSetInfor {
    /** 1 = alarm notifications on, 2 = off. */
    public int iNotifyState;
    /** The alarm event codes that notify, joined by ','; null when there are none. */
    public String sAlarmTypeTable;
    public int iNotifyType_1, iNotifyType_2, iNotifyType_3, iNotifyType_4, iNotifyType_5, iNotifyType_6;
    public String sNotifyParam_1, sNotifyParam_2, sNotifyParam_3, sNotifyParam_4, sNotifyParam_5, sNotifyParam_6;

    /** Null when there are no settings to convert. */
    public static TAlarmSetInfor toTAlarmSetInfor(DevAlarmInfo info) {
        if (info == null) {
            return null;
        }
        TAlarmSetInfor set = new TAlarmSetInfor();
        set.iNotifyState = info.notifyState;
        set.sAlarmTypeTable = info.alarmTypes.isEmpty() ? null : info.alarmTypes;
        set.iNotifyType_1 = info.notifyTypes[0];
        set.iNotifyType_2 = info.notifyTypes[1];
        set.iNotifyType_3 = info.notifyTypes[2];
        set.iNotifyType_4 = info.notifyTypes[3];
        set.iNotifyType_5 = info.notifyTypes[4];
        set.iNotifyType_6 = info.notifyTypes[5];
        set.sNotifyParam_1 = info.notifyParams[0];
        set.sNotifyParam_2 = info.notifyParams[1];
        set.sNotifyParam_3 = info.notifyParams[2];
        set.sNotifyParam_4 = info.notifyParams[3];
        set.sNotifyParam_5 = info.notifyParams[4];
        set.sNotifyParam_6 = info.notifyParams[5];
        return set;
    }
}
