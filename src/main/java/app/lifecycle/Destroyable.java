/*
 * Declares one callback, onDestroy, taking no arguments and returning nothing.
 */
package app.lifecycle;

/**
 * 销毁接口
 */
public interface Destroyable {
    void onDestroy();
}
