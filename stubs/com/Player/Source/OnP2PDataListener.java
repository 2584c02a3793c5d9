// Stand-in for the camera SDK's device data callback (com.Player.Source.OnP2PDataListener). Command
// 2305 is an alarm event: byte 0 the alarm type while it is on (0 when it ends), byte 2 the channel.
package com.Player.Source;

public interface OnP2PDataListener {
    void callBackDataEx(long pCamera, int iCmd, byte[] pbtData, int iDataLen);

    void callBackData(long lUserID, int iType, long pData, int iDataLen);
}
