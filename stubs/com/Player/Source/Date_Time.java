// Stand-in for the camera SDK's time-of-day record (com.Player.Source.Date_Time).
package com.Player.Source;

public class Date_Time {
    public int hour;
    public int minute;
    public int second;
}
