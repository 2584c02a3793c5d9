package app.base.common.exception;

/**
 * A call to the cloud server could not be made.
 */
public class ApiException extends Exception {
}
