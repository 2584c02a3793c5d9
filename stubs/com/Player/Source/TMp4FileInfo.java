// Stand-in for the camera SDK's local recording info (com.Player.Source.TMp4FileInfo).
package com.Player.Source;

public class TMp4FileInfo {
    /** Length of the recording in milliseconds. */
    public int totaltime;
}
