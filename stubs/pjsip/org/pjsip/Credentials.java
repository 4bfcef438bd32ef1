// Stand-in for the SIP stack's (org.pjsip) digest credentials of an account.
package org.pjsip;

public class Credentials {
    String username;
    String data;
    String realm;
    String scheme;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
}
