/*
 * Runs SnmpService as an RMI server on a free TCP port, looks up its SnmpInterface stub by name
 * and drives it against the shared snmpd from SnmpdAgent. Tests open RemoteSessions through the
 * stub and close them in finally blocks. They cover get and set results, unknown hosts, failures
 * written into each varbind's value, community names filled from a polling-parameters file, and
 * poller removal. Some tests reach the SnmpSession behind a RemoteSession through
 * SnmpSessionFactory to shorten its timeout or read its community names.
 */
package ibm.nways.jdm.snmp;

import static org.junit.Assert.*;

import com.syrerio.netview.pollingparameters.client.PollingParametersClient;

import ibm.nways.jdm.common.NotSupported;
import ibm.nways.jdm.common.OID;
import ibm.nways.jdm.common.OctetString;
import ibm.nways.jdm.common.SessionClosed;
import ibm.nways.jdm.common.Timeout;

import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SnmpServiceTest {

    private static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0";
    private static final String SYS_UPTIME = "1.3.6.1.2.1.1.3.0";

    private static int agent;
    private static SnmpService service;
    private static SnmpInterface snmp;

    @BeforeClass
    public static void startServiceAndLookItUp() throws Exception {
        // Starts the shared snmpd, or reuses it, before the service so every test can reach it.
        agent = SnmpdAgent.port();
        int port;
        // The socket is bound to port 0 only to learn a free port number and is closed before the
        // service is created on it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        service = new SnmpService(port);
        service.start();
        // Retries the lookup every 100 ms while it fails with RemoteException or
        // NotBoundException; the failure at i == 50 is rethrown, so setup gives up after 50
        // sleeps, about five seconds.
        for (int i = 0; snmp == null; i++) {
            try {
                snmp = (SnmpInterface) Naming.lookup("//localhost:" + port + "/SnmpService");
            } catch (RemoteException | NotBoundException e) {
                if (i == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopService() {
        // service stays null if setup failed before it was constructed.
        if (service != null)
            service.shutdown();
    }

    /**
     * Builds the raw Vector of OID-only varbinds that the get calls take.
     */
    private static Vector vbs(String... oids) {
        Vector v = new Vector();
        for (String o : oids)
            v.addElement(new SnmpVarBind(new OID(o)));
        return v;
    }

    private static Object value(Vector results, int i) {
        return ((SnmpVarBind) results.elementAt(i)).get_value();
    }

    @Test
    public void clientGetsSysDescrThroughTheRegisteredService() throws Exception {
        RemoteSession rs = snmp.makeSession(SnmpdAgent.HOST, agent, "public", "private");
        try {
            Vector r = snmp.get(rs, vbs(SYS_DESCR));
            assertEquals(1, r.size());
            assertEquals(new OID(SYS_DESCR), ((SnmpVarBind) r.elementAt(0)).get_oid());
            assertTrue(value(r, 0) instanceof OctetString);
            assertTrue(((OctetString) value(r, 0)).toDisplayString().startsWith("Linux"));
        } finally {
            snmp.closeSession(rs);
        }
    }

    @Test
    public void unknownHostGivesASessionWithTheUnknownHostMessage() throws Exception {
        // The expected text comes from the same resource bundle, so the check follows the locale.
        // Both the long and the one-argument makeSession must return a session with no id carrying
        // that message instead of throwing.
        String text = RemoteSessionResourceBundle.getLocalizedString("ibm.nways.jdm.unknown_host");
        RemoteSession[] made = {snmp.makeSession("no-such-host.invalid", agent, "public", "private"),
                                snmp.makeSession("no-such-host.invalid")};
        for (RemoteSession rs : made) {
            assertNull(rs.getId());
            assertEquals(text, rs.getErrorMsg());
        }
    }

    @Test
    public void failedRequestsAnswerEveryVarbindWithSessionClosedOrTimeout() throws Exception {
        // The session is closed first; get must still answer every varbind, each with a
        // SessionClosed value.
        RemoteSession closed = snmp.makeSession(SnmpdAgent.HOST, agent, "public", "private");
        snmp.closeSession(closed);
        Vector r = snmp.get(closed, vbs(SYS_DESCR, SYS_UPTIME));
        assertEquals(2, r.size());
        assertTrue(value(r, 0) instanceof SessionClosed);
        assertTrue(value(r, 1) instanceof SessionClosed);

        // freeUdpPort returns a port nothing listens on, so requests sent there are never
        // answered.
        RemoteSession silent = snmp.makeSession(SnmpdAgent.HOST, SnmpdAgent.freeUdpPort(), "public", "private");
        try {
            SnmpSession s = SnmpSessionFactory.getSession(silent.getId());
            // A 100 ms timeout and one retry keep the wait short before each varbind gets a
            // Timeout value.
            s.changeTimeout(100);
            s.changeRetries(1);
            r = snmp.get(silent, vbs(SYS_DESCR, SYS_UPTIME));
            assertEquals(2, r.size());
            assertTrue(value(r, 0) instanceof Timeout);
            assertTrue(value(r, 1) instanceof Timeout);
        } finally {
            snmp.closeSession(silent);
        }
    }

    @Test
    public void agentErrorMarksOnlyTheBlamedVarbindNotSupported() throws Exception {
        RemoteSession v1 = snmp.makeSession(SnmpdAgent.HOST, agent, "public", "private");
        // The trailing argument 2 makes this second session use version 2, needed for the v2c set
        // below.
        RemoteSession v2 = snmp.makeSession(SnmpdAgent.HOST, agent, "public", "private", 2);
        try {
            // v1 noSuchName with errorIndex 2
            Vector r = snmp.get(v1, vbs(SYS_DESCR, "1.3.6.1.2.1.1.99.0"));
            assertEquals(2, r.size());
            // The agent blames the second binding, so only it becomes NotSupported and the first
            // keeps its fetched value.
            assertFalse(value(r, 0) instanceof NotSupported);
            assertTrue(value(r, 1) instanceof NotSupported);

            // v2c notWritable
            Vector set = new Vector();
            set.addElement(new SnmpVarBind(new OID(SYS_DESCR), new OctetString("x")));
            // sysDescr.0 cannot be written on the agent, so the single varbind must come back as
            // NotSupported.
            r = snmp.set(v2, set);
            assertEquals(1, r.size());
            assertTrue(value(r, 0) instanceof NotSupported);
        } finally {
            snmp.closeSession(v1);
            snmp.closeSession(v2);
        }
    }

    @Test
    public void missingCommunityNamesComeFromThePollingParametersFile() throws Exception {
        // The file holds a comment line and one entry: host, read community, write community.
        File f = File.createTempFile("pollingparameters", ".txt");
        try (FileWriter w = new FileWriter(f)) {
            w.write("# host read write\nlocalhost ppread ppwrite\n");
        }
        // The previous property value is kept so the finally block can restore or clear it for
        // later tests.
        String old = System.getProperty(PollingParametersClient.FILE_PROPERTY);
        System.setProperty(PollingParametersClient.FILE_PROPERTY, f.getPath());
        RemoteSession listed = null, unlisted = null, shortForm = null;
        try {
            // The given read community is kept; only the null write community is filled from the
            // localhost entry.
            listed = snmp.makeSession("localhost", agent, "public", null);
            SnmpSession s = SnmpSessionFactory.getSession(listed.getId());
            assertEquals("public", s.getCommName());
            assertEquals("ppwrite", s.getSetCommName());
            assertEquals("ppwrite", listed.getWriteCommunity());

            // SnmpdAgent.HOST is the literal address, which has no entry (the entry names
            // localhost), so both names fall back to the session defaults.
            unlisted = snmp.makeSession(SnmpdAgent.HOST, agent, null, null);
            s = SnmpSessionFactory.getSession(unlisted.getId());
            assertEquals(SnmpSession.DEFAULT_COMM_NAME, s.getCommName());
            assertEquals(SnmpSession.DEFAULT_SET_COMM, s.getSetCommName());

            // The one-argument form takes both community names from the file and uses the default
            // remote port.
            shortForm = snmp.makeSession("localhost");
            s = SnmpSessionFactory.getSession(shortForm.getId());
            assertEquals("ppread", s.getCommName());
            assertEquals("ppwrite", s.getSetCommName());
            assertEquals(SnmpSession.DEFAULT_REMOTEPORT, s.getRemotePort());
            assertEquals("ppread", shortForm.getReadCommunity());
        } finally {
            for (RemoteSession rs : new RemoteSession[] {listed, unlisted, shortForm})
                if (rs != null)
                    snmp.closeSession(rs);
            if (old == null)
                System.clearProperty(PollingParametersClient.FILE_PROPERTY);
            else
                System.setProperty(PollingParametersClient.FILE_PROPERTY, old);
            f.delete();
        }
    }

    /**
     * Static, so every CountingAction in this JVM, including a copy deserialized by the RMI call,
     * counts into the same total.
     */
    static final AtomicInteger rounds = new AtomicInteger();

    /**
     * Serializable because it travels inside the poller through the remote add call.
     */
    static class CountingAction implements PollerAction, Serializable {
        public void handle(Object cookie, Object[] newValues, Object[] oldValues, long time) {
            rounds.incrementAndGet();
        }
    }

    @Test
    public void pollerRemovedThroughTheServiceIsCalledNoMore() throws Exception {
        RemoteSession rs = snmp.makeSession(SnmpdAgent.HOST, agent, "public", "private");
        try {
            SnmpPoller poller = new SnmpPoller(200, new OID[] {new OID(SYS_UPTIME)}, new CountingAction());
            snmp.add(rs, poller, null);
            // Waits up to 50 sleeps of 100 ms for at least two rounds, which proves the poller
            // runs before it is removed.
            for (int i = 0; rounds.get() < 2; i++) {
                assertTrue("poller added through the service is not called", i < 50);
                Thread.sleep(100);
            }
            snmp.remove(rs, poller);
            // The 300 ms pause lets a round already under way finish before the baseline is read;
            // the count must then stay unchanged for a further second.
            Thread.sleep(300);
            int afterRemove = rounds.get();
            Thread.sleep(1000);
            assertEquals(afterRemove, rounds.get());
        } finally {
            snmp.closeSession(rs);
        }
    }
}
