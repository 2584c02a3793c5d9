package app.play.core.exception;

/**
 * The data asked for could not be got. The root of the device query exceptions: callers catch it,
 * PlayException, RequestException or DeviceException, and DeviceException is all of them.
 */
public class DataException extends Exception {
}
