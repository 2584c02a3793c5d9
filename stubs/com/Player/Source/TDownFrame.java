// Stand-in for the camera SDK's download chunk (com.Player.Source.TDownFrame): bytes of a file
// read from a device.
package com.Player.Source;

public class TDownFrame {
    public byte[] iData;
    public int iLen;
}
