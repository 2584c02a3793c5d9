// Stand-in for the cloud server SDK's server-choice reply (com.Player.web.response.ResponseServer):
// the header and the server the client now uses (see ClientCore.getCurrentBestServer).
package com.Player.web.response;

import com.Player.web.websocket.Header;

import java.io.Serializable;

public class ResponseServer implements Serializable {
    public Header h;
    public String host;
    public int port;

    public ResponseServer(Header h, String host, int port) {
        this.h = h;
        this.host = host;
        this.port = port;
    }
}
