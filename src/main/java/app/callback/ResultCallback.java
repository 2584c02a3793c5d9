package app.callback;

/**
 * Single-method interface, so a lambda or method reference can implement it.
 */
@com.google.android.gms.common.annotation.KeepForSdk
public interface ResultCallback<T> {
    /**
     * Receives the result wrapped in Result rather than a bare T.
     */
    @com.google.android.gms.common.annotation.KeepForSdk
    void onResult(app.result.Result<T> result);


}
