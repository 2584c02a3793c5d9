/*
 * Callback that receives a single integer code on each call.
 */
package app.play.listener;

public interface IntListener {
    void onCode(int code);
}
