// Stand-in for the play services marker annotation (com.google.android.gms.common.annotation.KeepForSdk):
// marks a type or member to be kept; it has no effect here.
package com.google.android.gms.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface KeepForSdk {
}
