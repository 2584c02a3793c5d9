/*
 * Checks responses posted to this Android Handler and forwards them to a ResponseCallback. For
 * ResponseCommon, ResponseServer and ResponseQueryUserInfo objects it reads res.h. If h is set and
 * its e equals 200, onSuccess gets the whole response; any other e goes to onError unchanged; a
 * null h reports Integer.MIN_VALUE. A null message or obj also reports Integer.MIN_VALUE, while an
 * obj of any other type is dropped without a call.
 */
package net.sydalor;

import android.os.Handler;
import android.os.Message;

import com.Player.web.response.ResponseCommon;
import com.Player.web.response.ResponseQueryUserInfo;
import com.Player.web.response.ResponseServer;

public class ResponseHandler extends Handler {

    /**
     * May be null; then responses are still checked but no one is told.
     */
    private ResponseCallback callback;

    public ResponseHandler(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg != null && msg.obj != null) {
            if (msg.obj instanceof ResponseCommon) {
                ResponseCommon res = (ResponseCommon) msg.obj;
                if (res.h != null) {
                    if (res.h.e == 200) {
                        if (callback != null) {
                            callback.onSuccess(res);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(res.h.e);
                        }
                    }
                } else {
                    if (callback != null) {
                        // Integer.MIN_VALUE is the code sent whenever there is no e to pass on.
                        callback.onError(Integer.MIN_VALUE);
                    }
                }
            } else if (msg.obj instanceof ResponseServer) {
                ResponseServer res = (ResponseServer) msg.obj;
                if (res.h != null) {
                    if (res.h.e == 200) {
                        if (callback != null) {
                            callback.onSuccess(res);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(res.h.e);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(Integer.MIN_VALUE);
                    }
                }
            } else if (msg.obj instanceof ResponseQueryUserInfo) {
                ResponseQueryUserInfo res = (ResponseQueryUserInfo) msg.obj;
                if (res.h != null) {
                    if (res.h.e == 200) {
                        if (callback != null) {
                            callback.onSuccess(res);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(res.h.e);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(Integer.MIN_VALUE);
                    }
                }
            }
        } else {
            // Reached when the message or its obj is null.
            if (callback != null) {
                callback.onError(Integer.MIN_VALUE);
            }
        }
    }

    /**
     * onError gets either the response's e or Integer.MIN_VALUE.
     */
    public interface ResponseCallback {
        void onSuccess(Object response);
        void onError(int code);
    }
}
