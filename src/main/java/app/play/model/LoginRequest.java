package app.play.model;

/**
 * What a login or a registration sends to the server. LoginInfo is the same thing under the name
 * the activities use.
 */
public class LoginRequest {
    private String username;
    private String pwd;
    private String email;
    private String imsi;
    private String configPath;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }
}
