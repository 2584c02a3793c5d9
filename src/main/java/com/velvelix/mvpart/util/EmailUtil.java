package com.velvelix.mvpart.util;

import android.util.Patterns;

public class EmailUtil {

    /**
     * True when the text is an e-mail address.
     */
    public static boolean isEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
