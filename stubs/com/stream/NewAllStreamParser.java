// Stand-in for the camera SDK's stream parser (com.stream.NewAllStreamParser): takes the vendor
// flags the app sets for the streams of its devices; the stand-in players need none of them.
package com.stream;

public class NewAllStreamParser {
    public static void SetVendorClientFlag(String vendor, String client) {
    }
}
