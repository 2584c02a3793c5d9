// Stand-in for the cloud server SDK's plain reply (com.Player.web.response.ResponseCommon): the
// header of a request that returns no data (see ClientCore).
package com.Player.web.response;

import com.Player.web.websocket.Header;

import java.io.Serializable;

public class ResponseCommon implements Serializable {
    public Header h;

    public ResponseCommon(Header h) {
        this.h = h;
    }
}
