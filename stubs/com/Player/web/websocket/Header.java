// Stand-in for the cloud server SDK's reply header (com.Player.web.websocket.Header): the status of
// one request to the account/device-list/alarm server (see ClientCore).
package com.Player.web.websocket;

import java.io.Serializable;

public class Header implements Serializable {
    /** HTTP-like status: 200 = OK, 401 = refused, 404 = not found, 409 = already exists. */
    public int e;
    /** The server's own words for the status, shown to the user on a refusal. */
    public String message;

    public Header(int e, String message) {
        this.e = e;
        this.message = message;
    }
}
