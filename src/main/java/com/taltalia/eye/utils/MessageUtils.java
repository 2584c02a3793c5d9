package com.taltalia.eye.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Sends result codes to a Handler such as dispatch.CallbackHandler, which reads the payload from
 * the message's data under "result".
 */
public class MessageUtils {

    public static void send(Handler handler, int what) {
        handler.sendEmptyMessage(what);
    }

    /**
     * The payload must be Parcelable or Serializable; the handler gets the same object back.
     */
    public static void send(Handler handler, int what, Object result) {
        Bundle data = new Bundle();
        if (result instanceof Parcelable) {
            data.putParcelable("result", (Parcelable) result);
        } else {
            data.putSerializable("result", (Serializable) result);
        }
        Message msg = handler.obtainMessage(what);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
