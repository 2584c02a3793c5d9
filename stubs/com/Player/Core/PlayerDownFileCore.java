// Stand-in for the camera SDK's file download (com.Player.Core.PlayerDownFileCore): fetches a
// picture record of a simulated device (see PlayerClient) as one JPEG chunk.
package com.Player.Core;

import com.Player.Source.TDateTime;
import com.Player.Source.TDevNodeInfor;
import com.Player.Source.TDownFrame;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PlayerDownFileCore {
    public volatile int CurrentDownSize;
    public volatile int AllFileSize;

    private final String connecParams;
    private byte[] data;

    /** Downloads from the device of a connection string. */
    public PlayerDownFileCore(String connecParams) {
        this.connecParams = connecParams;
    }

    /**
     * Starts downloading a picture record named as PlayerClient.SearchPictureFiles names them.
     * Returns 1 when started, -101 for a wrong login, -1 when the device or record does not exist.
     */
    public synchronized int StartDownFile(String fileName, int fileSize, int offset, TDateTime start, TDateTime end) {
        data = null;
        CurrentDownSize = 0;
        AllFileSize = 0;
        TDevNodeInfor info = TDevNodeInfor.changeToTDevNodeInfor(connecParams, -1);
        PlayerClient.Device device = PlayerClient.find(info);
        if (device == null) {
            return -1;
        }
        if (!device.login(info.pDevUser, info.pDevPwd)) {
            return PlayerClient.ERROR_USER_PWD;
        }
        try {
            // ch<nn>_<yyyyMMddHHmmss>
            int channel = Integer.parseInt(fileName.substring(2, 4)) - 1;
            long time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(fileName.substring(5)).getTime();
            int second = (int) ((time - PlayerClient.startOfDay(time)) / 1000);
            if (channel == info.iChNo && channel < device.channels && device.pictures.contains(second)) {
                data = device.picture(channel, time);
                AllFileSize = data.length;
                return 1;
            }
        } catch (ParseException | RuntimeException e) {
            return -1;
        }
        return -1;
    }

    /** The whole file in one chunk. */
    public synchronized TDownFrame GetDownFileData() {
        TDownFrame frame = new TDownFrame();
        frame.iData = data == null ? new byte[0] : data;
        frame.iLen = frame.iData.length;
        CurrentDownSize = frame.iLen;
        return frame;
    }

    public synchronized void StopDownFile() {
        data = null;
    }
}
