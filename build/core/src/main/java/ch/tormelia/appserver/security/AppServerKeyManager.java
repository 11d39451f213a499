package ch.tormelia.appserver.security;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Presents the certificate of the configured alias, whatever else the key store holds, and hands
 * all other calls to the key manager it wraps.
 */
public class AppServerKeyManager implements X509KeyManager {

    private X509KeyManager keyManager;
    private String alias;

    public AppServerKeyManager(X509KeyManager keyManager, String alias) {
        this.keyManager = keyManager;
        this.alias = alias;
    }

    /**
     * The alias answers for the key type of its own key only.
     */
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        PrivateKey key = keyManager.getPrivateKey(alias);
        if (key != null && key.getAlgorithm().equals(keyType)) return alias;
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return keyManager.getServerAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return keyManager.chooseClientAlias(keyType, issuers, socket);
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return keyManager.getClientAliases(keyType, issuers);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return keyManager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return keyManager.getPrivateKey(alias);
    }
}
