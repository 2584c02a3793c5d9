package app.device.core.error;

import app.play.core.exception.PlayException;

/**
 * A request to a device could not be answered.
 */
public class RequestException extends PlayException {
}
