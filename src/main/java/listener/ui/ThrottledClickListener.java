/*
 * Drops clicks that come within one second of the last accepted click and passes the rest to
 * onThrottledClick.
 */
package listener.ui;

import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {
    private long lastClickTime = 0;

    public abstract void onThrottledClick(View v);

    @Override
    public void onClick(View v) {
        long currentTimeMillis = System.currentTimeMillis();
        // Example: after a click accepted at 5000 ms, a click at 5800 is dropped and one at 6001
        // goes through. lastClickTime moves only on accepted clicks.
        if (currentTimeMillis - lastClickTime > 1000) {
            lastClickTime = currentTimeMillis;
            onThrottledClick(v);
        }
    }
}
