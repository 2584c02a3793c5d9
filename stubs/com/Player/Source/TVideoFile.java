// Stand-in for the camera SDK's recorded-file record (com.Player.Source.TVideoFile): one video or
// picture file on a device, with its start and end time (month 1-12).
package com.Player.Source;

import java.io.Serializable;

public class TVideoFile implements Serializable {
    public String FileName;
    public int nFileSize;
    public int syear, smonth, sday, shour, sminute, ssecond;
    public int eyear, emonth, eday, ehour, eminute, esecond;
}
