/*
 * Declares the services a hosting server offers to modules: option lookup and update keyed by
 * module, directory locations, topic loggers, mail sending, mapping between server names, URLs and
 * paths, monitoring values, allocation of servers by use, and registration of request handlers
 * under HTTP POST or GET URLs. Only the contract is stated here, so callers depend on these
 * signatures alone.
 */
package ch.tormelia.appserver.module;

import ch.tormelia.appserver.util.Logger;
import ch.tormelia.util.Map;

import java.util.Hashtable;
import java.util.Vector;

public interface AppServer {

    public String getOption(String module, String key);

    public void setOption(String module, String key, String value);

    public void setOptions(Hashtable newoptions);

    public String getOptionNVL(String module, String key, String nvl);

    public Hashtable getOptions();

    public Hashtable getOptions(String module);

    public String getTempDir();

    public String getDataDir();

    public String getUserDir();

    public String getSystemDir();

    public String getBinDir();

    public String getICSCommand();

    public String getRootDir();

    public String getHost();

    public Logger getLogger(String topic);

    /**
     * Each of the four sendEMail overloads adds parameters to the one before it: first
     * attachments, then a sender, then a host name. Each overload reports its outcome as a
     * boolean.
     */
    public boolean sendEMail(String to, String subject, String text);

    public boolean sendEMail(String to, String subject, String text, Vector attachments);

    public boolean sendEMail(String to, String from, String subject, String text, Vector attachments);

    public boolean sendEMail(String to, String from, String subject, String text, Vector attachments, String hostname);

    public String getServerURLByName(String servername);

    public String getServerNameByURL(String url);

    public String getMappedPathByURL(String url, String filename);

    public String getAppliName();

    public Hashtable getModuleVersions();

    public Vector getLogTail();

    public void registerUrl(String which, String target);

    public void unregisterUrl(String which);

    public void logStatistics(String platform, String action, String message);

    public void setMonitorValue(String key, String value);

    public String getMonitorValue(String key);

    public Map getMonitorValues();

    public Hashtable getService(String servicetype, String client, long requestno);

    public String getFreeServer(String use, long requestno);

    public String grantFreeServer(String use, long requestno);

    /**
     * Unlike getFreeServer and grantFreeServer, which take a request number, this identifies the
     * server by its fqdn string.
     */
    public void revokeServer(String use, String fqdn);

    public Vector getServers(String use);

    public void registerHttpPOSTServer(RequestServer server, String url);

    public void registerHttpGETServer(RequestServer server, String url);

}
