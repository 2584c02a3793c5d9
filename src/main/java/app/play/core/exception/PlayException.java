package app.play.core.exception;

/**
 * What to play could not be got.
 */
public class PlayException extends DataException {
}
