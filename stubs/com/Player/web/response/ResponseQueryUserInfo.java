// Stand-in for the cloud server SDK's account reply (com.Player.web.response.ResponseQueryUserInfo):
// the header and the account's name and e-mail address (see ClientCore.resetPassword).
package com.Player.web.response;

import com.Player.web.websocket.Header;

import java.io.Serializable;

public class ResponseQueryUserInfo implements Serializable {
    public Header h;
    public String user;
    public String email;

    public ResponseQueryUserInfo(Header h, String user, String email) {
        this.h = h;
        this.user = user;
        this.email = email;
    }
}
