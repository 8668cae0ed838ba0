// Stand-in for the Downjoy SDK (not served by any registry): see Downjoy.java.
package com.downjoy;

/** What a successful Downjoy login hands the game: the account id, its token and where to check it. */
public class LoginInfo {
    private final String umid;
    private final String token;
    private final String checkTokenUrl;

    public LoginInfo(String umid, String token, String checkTokenUrl) {
        this.umid = umid;
        this.token = token;
        this.checkTokenUrl = checkTokenUrl;
    }

    public String getUmid() {
        return umid;
    }

    public String getToken() {
        return token;
    }

    public String getCheckTokenUrl() {
        return checkTokenUrl;
    }
}
