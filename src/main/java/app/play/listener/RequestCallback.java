/*
 * Lifecycle callbacks for one request; CallbackHandler maps its message codes onto these methods.
 */
package app.play.listener;

public interface RequestCallback {
    void onStart();
    void onCancel();
    void onSuccess(Object result);
    void onError(Object result);
    void onTimeout(Object result);
    void onProgress(Object progress);
}
