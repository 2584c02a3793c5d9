/*
 * Turns messages posted to this Android Handler into RequestCallback calls on the handler's
 * thread. msg.what picks the call: -1 means cancel then error, 0 start, 1 success, 2 progress and
 * 3 timeout; any other code is ignored. Every call except onStart passes the Bundle's "result"
 * entry, or null when there is no bundle.
 */
package dispatch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.play.listener.RequestCallback;

public class CallbackHandler extends Handler {

    /**
     * May be null; then every message is dropped without a call.
     */
    private RequestCallback listener;

    public CallbackHandler(RequestCallback listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Bundle bundle = msg.getData();
        Object result;
        switch (msg.what) {
            // -1 reports both onCancel and onError, in that order, and onError gets the result.
            case -1:
                if (listener != null) {
                    result = null;
                    if (bundle != null) {
                        result = bundle.get("result");
                    }
                    listener.onCancel();
                    listener.onError(result);
                }
                break;
            case 0:
                if (listener != null) {
                    listener.onStart();
                }
                break;
            case 1:
                if (listener != null) {
                    result = null;
                    if (bundle != null) {
                        result = bundle.get("result");
                    }
                    listener.onSuccess(result);
                }
                break;
            case 2:
                if (listener != null) {
                    result = null;
                    if (bundle != null) {
                        result = bundle.get("result");
                    }
                    listener.onProgress(result);
                }
                break;
            case 3:
                if (listener != null) {
                    result = null;
                    if (bundle != null) {
                        result = bundle.get("result");
                    }
                    listener.onTimeout(result);
                }
            default:
                break;
        }
    }
}
