/*
 * Declares an empty marker interface, annotated KeepForSdk, with no methods to implement.
 */
package app.callback;

import com.google.android.gms.common.annotation.KeepForSdk;

@KeepForSdk
public interface ApiMarker {
}
