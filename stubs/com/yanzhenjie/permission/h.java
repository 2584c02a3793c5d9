// Stand-in for the runtime-permission library's settings-screen holder (com.yanzhenjie.permission.h,
// named as the callers call it): its action runs when the user comes back from the settings screen.
package com.yanzhenjie.permission;

public class h {

    public interface a_2 {
        void a();
    }
}
