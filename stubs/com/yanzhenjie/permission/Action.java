// Stand-in for the runtime-permission library's result action (com.yanzhenjie.permission.Action):
// receives the permissions a request was granted or denied.
package com.yanzhenjie.permission;

public interface Action<T> {
    void onAction(T data);
}
