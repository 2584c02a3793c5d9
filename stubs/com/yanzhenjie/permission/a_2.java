// Stand-in for the runtime-permission library's result action (com.yanzhenjie.permission.a_2, named
// as the callers call it): receives the permissions a request was granted or denied.
package com.yanzhenjie.permission;

public interface a_2<T> {
    void a(T data);
}
