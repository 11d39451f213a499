package ch.tormelia.appserver.util;

import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Finds the SMTP hosts of an e-mail address: the MX records of its domain by preference, or the
 * domain itself when it has none. The DNS server is the system's, or the one that the property
 * java.naming.provider.url names (e.g. dns://127.0.0.1).
 */
public class DNSProxy {

    private static Hashtable env = new Hashtable(5);

    public static void initialize() {
        env.put(DirContext.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        env.put("com.sun.jndi.dns.timeout.initial", "2000");
        env.put("com.sun.jndi.dns.timeout.retries", "1");
        Log.message("DNS proxy initialized.");
    }

    public static Vector getMailServers(String mail) {
        Vector hosts = new Vector(5);
        String domain = mail.substring(mail.lastIndexOf('@') + 1).trim();
        if (domain.length() == 0) return hosts;
        try {
            if (env.isEmpty()) initialize();
            DirContext ctx = new InitialDirContext(env);
            Attribute mx = ctx.getAttributes(domain, new String[] {"MX"}).get("MX");
            ctx.close();
            if (mx != null) {
                // "10 mail.example.com." sorted by the preference in front
                TreeMap sorted = new TreeMap();
                NamingEnumeration e = mx.getAll();
                while (e.hasMore()) {
                    String[] r = ((String) e.next()).trim().split("\\s+");
                    String host = r[r.length - 1];
                    if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
                    sorted.put(Integer.valueOf(r[0]) * 1000 + sorted.size(), host);
                }
                hosts.addAll(sorted.values());
            }
        } catch (Exception e) {
            Log.debug("no MX record for " + domain + ": " + e);
        }
        if (hosts.size() == 0) hosts.add(domain);
        return hosts;
    }
}
