/*
 * Stand-in for the Downjoy channel SDK (login, payment, exit dialog, role report), which is not
 * published on Maven Central. Plain replacement: it shows no UI and answers at once.
 */
package com.downjoy;

public class LoginInfo {
    private final String umid;
    private final String token;

    public LoginInfo(String umid, String token) {
        this.umid = umid;
        this.token = token;
    }

    public String getUmid() {
        return umid;
    }

    public String getToken() {
        return token;
    }
}
