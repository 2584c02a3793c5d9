package app.play.model;

/**
 * A device found by the LAN search (one TSearchDev). Only what the search screen shows and passes
 * on is kept: the device id, name, user name, channel count, address (also shown as url), port,
 * model and status code.
 */
public class FileRecord {
    public String id;
    public String name;
    public String userName;
    public int channels;
    public String address;
    public String url;
    public int port;
    public String model;
    public String statusCode;

    public FileRecord(int vendorId, String name, String id, String userName, boolean setPwd, boolean enableDhcp,
                      String adapterName, String mac, String address, String netmask, String gateway,
                      int channels, int port, String model, String statusCode) {
        this.id = id;
        this.name = name;
        this.userName = userName;
        this.channels = channels;
        this.address = address;
        this.url = address;
        this.port = port;
        this.model = model;
        this.statusCode = statusCode;
    }
}
