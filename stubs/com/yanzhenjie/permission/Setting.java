// Stand-in for the runtime-permission library's settings-screen request (com.yanzhenjie.permission.Setting):
// its action runs when the user comes back from the settings screen.
package com.yanzhenjie.permission;

public interface Setting {

    interface Action {
        void onAction();
    }
}
