package app.play.model;

/**
 * A favourite folder of the current user (a device_folder row: name, username).
 */
public class DeviceFolder {
    private final String name;

    public DeviceFolder(String name, String username) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
