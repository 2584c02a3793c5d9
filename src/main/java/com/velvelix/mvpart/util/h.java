package com.velvelix.mvpart.util;

import android.util.Patterns;

public class h {

    /**
     * True when the text is an e-mail address.
     */
    public static boolean a(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
