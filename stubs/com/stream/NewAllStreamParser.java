// Stand-in for the camera SDK's stream parser (com.stream.NewAllStreamParser): keeps the vendor
// flags the app sets for the streams of its devices.
package com.stream;

public class NewAllStreamParser {
    public static volatile String vendorFlag;
    public static volatile String clientFlag;

    public static void SetVendorClientFlag(String vendor, String client) {
        vendorFlag = vendor;
        clientFlag = client;
    }
}
