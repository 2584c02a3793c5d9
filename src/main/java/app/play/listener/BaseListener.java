/*
 * Empty marker interface that listener classes such as NoOpListener implement.
 */
package app.play.listener;

public interface BaseListener {
}
