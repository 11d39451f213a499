/*
 * Supplies credentials when the JDK's Authenticator asks for them, using the constructor's user
 * and password and filling any null or empty one from the proxy system properties.
 */
package ch.tormelia.appserver.http;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class HTTPAuthenticator extends Authenticator {
    private String user;
    private String password;

    public HTTPAuthenticator(String user, String pass ) {
        this.user=user;
        this.password=pass;
    }

    /**
     * Filled values are stored in the fields, so later calls reuse them. The http property wins
     * over the https one, and if neither is set the result is an empty string, so toCharArray
     * never sees null.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
        if(user==null || user.equals("") )
            user=System.getProperty("http.proxyUser","");
        if(user==null || user.equals("") )
            user=System.getProperty("https.proxyUser","");
        if(password==null || password.equals("") )
            password=System.getProperty("http.proxyPassword","");
        if(password==null || password.equals("") )
            password=System.getProperty("https.proxyPassword","");
        return new PasswordAuthentication(user, password.toCharArray());
    }
}
