/*
 * Callback that receives one string key together with an untyped value.
 */
package app.play.listener;

public interface KeyValueListener {
    void onEntry(String key, Object value);
}
