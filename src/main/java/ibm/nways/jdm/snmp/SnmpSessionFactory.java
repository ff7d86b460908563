package ibm.nways.jdm.snmp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Opens SnmpSessions and keeps them under a string id, which is what crosses RMI.
 */
public class SnmpSessionFactory {

    private static Map sessions = Collections.synchronizedMap(new HashMap());
    private static int lastId = 0;

    public static String makeSession(String hostname, int port, String read, String write,
                                     Vector backupAddresses, boolean useDefaults)
        throws SnmpUnknownHostException, SnmpSocketException {
        return makeSession(hostname, port, read, write, backupAddresses, useDefaults, 1);
    }

    /**
     * Opens a session to hostname and returns its id. Port -1 means the SNMP port 161; with
     * useDefaults a null community name is replaced by the session's default.
     */
    public static String makeSession(String hostname, int port, String read, String write,
                                     Vector backupAddresses, boolean useDefaults, int version)
        throws SnmpUnknownHostException, SnmpSocketException {
        if (useDefaults && read == null)
            read = SnmpSession.DEFAULT_COMM_NAME;
        if (useDefaults && write == null)
            write = SnmpSession.DEFAULT_SET_COMM;
        SnmpSession s = SnmpSession.open(hostname, read, write, SnmpSession.DEFAULT_RETRIES,
                                         SnmpSession.DEFAULT_TIMEOUT,
                                         port == -1 ? SnmpSession.DEFAULT_REMOTEPORT : port);
        s.setVersion(version);
        s.addBackupAddresses(backupAddresses);
        String id;
        synchronized (SnmpSessionFactory.class) {
            id = hostname + "#" + (++lastId);
        }
        sessions.put(id, s);
        return id;
    }

    /**
     * Returns the session behind id, or null when there is none (any more).
     */
    public static SnmpSession getSession(String id) {
        return (SnmpSession) sessions.get(id);
    }

    public static void closeSession(String id) {
        SnmpSession s = (SnmpSession) sessions.remove(id);
        if (s != null)
            s.close();
    }
}
