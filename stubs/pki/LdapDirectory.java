/*
 * Stand-in for a certification authority's directory (the LDAP server NPKI certificates name in their CRL
 * distribution points), which can't be had: unboundid's in-memory LDAP server on this machine holding the
 * entries it is given, such as the CA certificate (cACertificate;binary at the CA's DN) and the CRL
 * (certificateRevocationList;binary at the distribution point's DN). Entries above them are made as needed.
 *
 *   java pki.LdapDirectory <port> <base DN> (<entry DN> <attribute> <file>)...
 */
package pki;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class LdapDirectory implements AutoCloseable {

    private final InMemoryDirectoryServer server;

    /** Listens on 127.0.0.1 at port (0: any free port) for the entries under baseDN. */
    public LdapDirectory(int port, String baseDN) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN);
        // Schema checking is off, so an entry with only objectClass top can hold any attribute; a
        // directory enforcing a schema would refuse such entries.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        server = new InMemoryDirectoryServer(config);
        server.add(baseDN, new Attribute("objectClass", "top"));
        server.startListening();
    }

    public int getPort() {
        return server.getListenPort();
    }

    /** Adds a value of the attribute to the entry dn, making the entry and those above it when missing. */
    public void put(String dn, String attribute, byte[] value) throws Exception {
        makeEntry(new DN(dn));
        server.modify(dn, new Modification(ModificationType.ADD, attribute, value));
    }

    private void makeEntry(DN dn) throws Exception {
        if (dn == null || dn.isNullDN() || server.getEntry(dn.toString()) != null) return;
        makeEntry(dn.getParent());
        server.add(dn.toString(), new Attribute("objectClass", "top"));
    }

    @Override
    public void close() {
        server.shutDown(true);
    }

    public static void main(String[] args) throws Exception {
        LdapDirectory directory = new LdapDirectory(Integer.parseInt(args[0]), args[1]);
        for (int i = 2; i + 2 < args.length; i += 3) {
            directory.put(args[i], args[i + 1], Files.readAllBytes(Paths.get(args[i + 2])));
        }
        System.out.println("LDAP directory at 127.0.0.1:" + directory.getPort() + " for " + args[1]);
    }
}
