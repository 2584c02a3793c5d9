// Stand-in for the camera SDK's node record (com.Player.Source.TFileListNode): one device or
// channel node of a device list, with the fields the app reads.
package com.Player.Source;

import java.io.Serializable;

public class TFileListNode implements Serializable {
    public int dwNodeId;
    public int dwParentNodeId;
    /** 2 = reached by serial id, 0 = reached by address and port. */
    public int iConnMode;
    public int iNodeType;
    public int usVendorId;
    public int ucNodeKind;
    public int id_type;
    /** 1 = online, 0 = offline. */
    public int ucDevState;
}
