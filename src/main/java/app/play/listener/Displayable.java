/*
 * Single-method hook for something that can be shown when asked.
 */
package app.play.listener;

public interface Displayable {
    void show();
}
