/*
 * Generic interface whose single method, get, returns a value of type T.
 */
package app.result;

import com.google.android.gms.common.annotation.KeepForSdk;

@KeepForSdk
public interface Result<T> {
    @KeepForSdk
    T get();

}
