/*
 * Exercises SnmpSession end to end over UDP. Against the shared snmpd it covers v1 and v2c GET,
 * GETNEXT, SET and GETBULK, asynchronous sends, agent errors and address changes. Against unused
 * ports it covers timeouts, retries, hold-off and close, and against scripted agents the splitting
 * of tooBig requests. Values read through the session are compared with what the snmpget command
 * reads, so the tests follow whatever the agent reports. Sessions made by open and scripted
 * sockets are recorded and closed after each test, and a 20-second rule bounds each test.
 */
package ibm.nways.jdm.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ibm.nways.jdm.common.NoSuchInstance;
import ibm.nways.jdm.common.NoSuchObject;
import ibm.nways.jdm.common.OID;
import ibm.nways.jdm.common.OctetString;
import ibm.nways.jdm.common.Queue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class SnmpSessionTest {

    /**
     * OIDs in the system group; MISSING names an object the agent does not have.
     */
    static final String SYSTEM = "1.3.6.1.2.1.1", DESCR = "1.3.6.1.2.1.1.1.0", CONTACT = "1.3.6.1.2.1.1.4.0",
            NAME = "1.3.6.1.2.1.1.5.0", LOCATION = "1.3.6.1.2.1.1.6.0", MISSING = "1.3.6.1.2.1.1.99.0";

    @Rule
    public Timeout timeout = Timeout.seconds(20);

    private final List<SnmpSession> sessions = new ArrayList<>();
    private final List<DatagramSocket> sockets = new ArrayList<>();

    @After
    public void release() {
        // Runs after every test, so sessions and sockets are closed even when an assertion failed
        // midway.
        sessions.forEach(SnmpSession::close);
        sockets.forEach(DatagramSocket::close);
    }

    /**
     * Arguments are retries, then timeout; recording the session lets release close it.
     */
    private SnmpSession open(int port, int retries, int timeout) throws Exception {
        SnmpSession s = SnmpSession.open(SnmpdAgent.HOST, "public", "private", retries, timeout, port);
        sessions.add(s);
        return s;
    }

    private static SnmpPDU pdu(SnmpSession s, int operation, String... oids) {
        SnmpPDU p = s.makePDU();
        p.operation = operation;
        for (String oid : oids)
            p.addVarBind(oid);
        return p;
    }

    private static SnmpPDU set(SnmpSession s, String oid, String value) {
        SnmpPDU p = pdu(s, SnmpPDU.SET);
        p.addVarBind(oid, new OctetString(value));
        return p;
    }

    private static String text(SnmpPDU rsp, int i) {
        return ((OctetString) rsp.varBindAt(i).get_value()).toDisplayString();
    }

    /** The value as Debian's snmpget reads it from the agent. */
    private static String snmpget(String oid) throws Exception {
        // -Oqv prints only the value, and the regex strips one leading and one trailing double
        // quote, which snmpget puts around string values.
        Process p = new ProcessBuilder("snmpget", "-v1", "-c", "public", "-Oqv",
                SnmpdAgent.HOST + ":" + SnmpdAgent.port(), oid).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out.replaceAll("^\"|\"$", "");
    }

    /**
     * Shared by the v1 and v2c tests; responseClass is the class every response must have for the
     * session's version.
     */
    private void getGetNextAndSet(SnmpSession s, Class<?> responseClass) throws Exception {
        SnmpPDU rsp = s.send(pdu(s, SnmpPDU.GET, DESCR, NAME));
        assertEquals(responseClass, rsp.getClass());
        assertEquals(SnmpPDU.NOERROR, rsp.errorStatus);
        assertEquals(snmpget(DESCR), text(rsp, 0));
        assertEquals(snmpget(NAME), text(rsp, 1));

        // GETNEXT on the bare group OID must return the group's first leaf, sysDescr.0.
        rsp = s.send(pdu(s, SnmpPDU.GETNEXT, SYSTEM));
        assertEquals(new OID(DESCR), rsp.firstVarBind().get_oid());
        assertEquals(snmpget(DESCR), text(rsp, 0));

        // The old location is read first and written back in finally so the agent is left as
        // found; the class name and nanosecond clock make a value left by another run unable to
        // match.
        String old = text(s.send(pdu(s, SnmpPDU.GET, LOCATION)), 0);
        String mark = "rack " + responseClass.getSimpleName() + " " + System.nanoTime();
        try {
            assertEquals(SnmpPDU.NOERROR, s.send(set(s, LOCATION, mark)).errorStatus);
            assertEquals(mark, text(s.send(pdu(s, SnmpPDU.GET, LOCATION)), 0));
        } finally {
            s.send(set(s, LOCATION, old));
        }
    }

    @Test
    public void v1GetGetNextAndSet() throws Exception {
        getGetNextAndSet(open(SnmpdAgent.port(), 1, 1000), SnmpPDU.class);
    }

    @Test
    public void v2cGetGetNextSetAndGetBulk() throws Exception {
        SnmpSession s = open(SnmpdAgent.port(), 1, 1000);
        s.setVersion(2);
        getGetNextAndSet(s, SnmpV2PDU.class);

        // With nonRepeaters 1 the first OID yields a single next binding, sysContact.0;
        // maxRepetitions 3 yields three successors of the group OID: sysDescr, sysObjectID,
        // sysUpTime. That gives 1 + 3 = 4 bindings in that order.
        SnmpV2PDU bulk = (SnmpV2PDU) pdu(s, SnmpPDU.GETBULK, "1.3.6.1.2.1.1.4", SYSTEM);
        bulk.nonRepeaters = 1;
        bulk.maxRepetitions = 3;
        SnmpPDU rsp = s.send(bulk);
        assertEquals(SnmpPDU.NOERROR, rsp.errorStatus);
        List<String> oids = new ArrayList<>();
        for (Object vb : rsp.get_vblist())
            oids.add(((SnmpVarBind) vb).get_oid().toString());
        assertEquals(Arrays.asList(CONTACT, DESCR, "1.3.6.1.2.1.1.2.0", "1.3.6.1.2.1.1.3.0"), oids);
    }

    @Test
    public void asynchronousSendsReachTheQueueAndTheCallback() throws Exception {
        SnmpSession s = open(SnmpdAgent.port(), 1, 1000);
        Queue queue = new Queue(true);
        SnmpPDU request = pdu(s, SnmpPDU.GET, NAME);
        // The two-argument send returns before the answer; the response is taken from the queue
        // and must carry the request's id.
        s.send(request, queue);
        SnmpPDU rsp = (SnmpPDU) queue.dequeue();
        assertEquals(request.requestId, rsp.requestId);
        assertEquals(snmpget(NAME), text(rsp, 0));

        BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
        request = pdu(s, SnmpPDU.GET, DESCR);
        // The callback records the request id, response, session and the cookie passed as the last
        // argument, and each is checked.
        s.send(request, (id, r, session, data) -> calls.add(new Object[] {id, r, session, data}), "cookie");
        Object[] call = calls.poll(10, TimeUnit.SECONDS);
        assertNotNull(call);
        assertEquals(request.requestId, call[0]);
        assertEquals(snmpget(DESCR), text((SnmpPDU) call[1], 0));
        assertSame(s, call[2]);
        assertEquals("cookie", call[3]);
    }

    @Test
    public void agentErrorsComeBackAsEachVersionSaysThem() throws Exception {
        SnmpSession s = open(SnmpdAgent.port(), 1, 1000);
        // In v1 a missing object fails the whole request with noSuchName, and errorIndex 2 points
        // at the second binding, counting from 1.
        SnmpPDU rsp = s.send(pdu(s, SnmpPDU.GET, NAME, MISSING));
        assertEquals(SnmpPDU.NOSUCHNAME, rsp.errorStatus);
        assertEquals(2, rsp.errorIndex);

        s.setVersion(2);
        // In v2c the status stays NOERROR and each binding carries an exception value:
        // NoSuchObject for the unknown object, NoSuchInstance for sysName with instance 1.
        rsp = s.send(pdu(s, SnmpPDU.GET, MISSING, "1.3.6.1.2.1.1.5.1"));
        assertEquals(SnmpPDU.NOERROR, rsp.errorStatus);
        assertTrue(rsp.varBindAt(0).get_value() instanceof NoSuchObject);
        assertTrue(rsp.varBindAt(1).get_value() instanceof NoSuchInstance);
    }

    @Test
    public void silentPortTimesOutAfterTheRetries() throws Exception {
        // Retries 2 with a 100 ms timeout: the statistics must show one send, two retries and one
        // timeout.
        SnmpSession s = open(SnmpdAgent.freeUdpPort(), 2, 100);
        assertEquals(SnmpPDU.TIMEOUT, s.send(pdu(s, SnmpPDU.GET, NAME)).errorStatus);
        SnmpStatistics stats = s.getSnmpStats();
        assertEquals(1, stats.getSends());
        assertEquals(2, stats.getRetries());
        assertEquals(1, stats.getTimeouts());
    }

    @Test
    public void socketTellsTheSessionOfTimeoutsAndResponses() throws Exception {
        int silent = SnmpdAgent.freeUdpPort();
        // Zero retries, so each send is one attempt. Trace: send 1 times out, send 2 is answered,
        // sends 3 and 4 time out in a row, send 5 is held and not sent, giving 4 sends.
        SnmpSession s = open(silent, 0, 100);
        assertEquals(SnmpPDU.TIMEOUT, s.send(pdu(s, SnmpPDU.GET, NAME)).errorStatus);
        s.changeRemotePort(SnmpdAgent.port());
        assertEquals(SnmpPDU.NOERROR, s.send(pdu(s, SnmpPDU.GET, NAME)).errorStatus);
        s.changeRemotePort(silent);
        // the response ended the run: a hold needs two timeouts in a row again
        assertEquals(SnmpPDU.TIMEOUT, s.send(pdu(s, SnmpPDU.GET, NAME)).errorStatus);
        assertEquals(SnmpPDU.TIMEOUT, s.send(pdu(s, SnmpPDU.GET, NAME)).errorStatus);
        // on hold: answered without being sent
        assertEquals(SnmpPDU.TIMEOUT, s.send(pdu(s, SnmpPDU.GET, NAME)).errorStatus);
        assertEquals(4, s.getSnmpStats().getSends());
    }

    @Test
    public void closeAnswersItsOwnPendingRequestsWith102() throws Exception {
        int silent = SnmpdAgent.freeUdpPort();
        SnmpSession other = open(silent, 0, 5000);
        // Opened directly, not through open, because the test closes it itself. Both sessions aim
        // at the same silent port with a 5-second timeout so their requests are still pending at
        // close.
        SnmpSession s = SnmpSession.open(SnmpdAgent.HOST, "public", "private", 0, 5000, silent);
        // The later assertNull relies on a Queue(false) dequeue returning null when nothing waits.
        Queue otherResponses = new Queue(false), responses = new Queue(false);
        other.send(pdu(other, SnmpPDU.GET, NAME), otherResponses);
        s.send(pdu(s, SnmpPDU.GET, NAME), responses);
        s.close();
        assertEquals(SnmpPDU.SESSIONWHACKED, ((SnmpPDU) responses.dequeue()).errorStatus);
        // close returned while the other session's request to the same host still waits
        assertNull(otherResponses.dequeue());
        // Removed from the list so release does not close it a second time.
        sessions.remove(other);
        other.close();
        assertEquals(SnmpPDU.SESSIONWHACKED, ((SnmpPDU) otherResponses.dequeue()).errorStatus);
    }

    @Test
    public void unresolvableNewAddressLeavesTheSessionOnItsAgent() throws Exception {
        SnmpSession s = open(SnmpdAgent.port(), 1, 1000);
        // An address that cannot be resolved must leave the old address in place and the session
        // still able to get answers.
        s.setAddress("no-such-host.invalid");
        assertEquals(SnmpdAgent.HOST, s.getIpAddress());
        assertEquals(snmpget(NAME), text(s.send(pdu(s, SnmpPDU.GET, NAME)), 0));
    }

    @Test
    public void socketStoppedByALocalPacketIsMadeAgainForTheNextSession() throws Exception {
        // A one-byte datagram from a local socket to the session socket's port must stop that
        // socket's thread within 5 seconds. A session opened afterwards must still get answers, so
        // a new socket has to be made.
        SnmpSocket stopped = open(SnmpdAgent.port(), 1, 1000).socket;
        try (DatagramSocket d = new DatagramSocket()) {
            d.send(new DatagramPacket(new byte[1], 1, InetAddress.getByName(SnmpdAgent.HOST), stopped.getLocalPort()));
        }
        stopped.join(5000);
        assertFalse(stopped.isAlive());
        SnmpSession s = open(SnmpdAgent.port(), 1, 1000);
        assertEquals(snmpget(NAME), text(s.send(pdu(s, SnmpPDU.GET, NAME)), 0));
    }

    /** An agent answering tooBig to 2+ bindings, noSuchName to MISSING, else the OID as value. */
    private int tooBigAgent(List<Integer> sizes) throws Exception {
        // Delay 0. sizes records the binding count of each request the agent receives, in arrival
        // order.
        DatagramSocket sock = SnmpdAgent.scripted(0, p -> {
            sizes.add(p.varBindListSize());
            SnmpVarBind vb = p.firstVarBind();
            if (p.varBindListSize() > 1) {
                p.errorStatus = SnmpPDU.TOOBIG;
            } else if (vb.get_oid().equals(new OID(MISSING))) {
                p.errorStatus = SnmpPDU.NOSUCHNAME;
                p.errorIndex = 1;
            } else {
                // Echoing the OID as the value lets the joined response show that each binding
                // returned to its original position.
                vb.set_value(new OctetString(vb.get_oid().toString()));
            }
        });
        sockets.add(sock);
        return sock.getLocalPort();
    }

    @Test
    public void tooBigGetIsSplitOnTheThreadPoolAndJoined() throws Exception {
        List<Integer> sizes = new CopyOnWriteArrayList<>();
        SnmpSession s = open(tooBigAgent(sizes), 0, 2000);
        BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
        SnmpPDU request = pdu(s, SnmpPDU.GET, DESCR, NAME, LOCATION);
        // The thread name shows that the joined response is delivered from the worker thread named
        // SnmpWorker.
        s.send(request, (id, r, session, data) -> calls.add(new Object[] {r, Thread.currentThread().getName()}),
                null);
        Object[] call = calls.poll(10, TimeUnit.SECONDS);
        assertNotNull(call);
        SnmpPDU rsp = (SnmpPDU) call[0];
        assertEquals("SnmpWorker", call[1]);
        assertEquals(request.requestId, rsp.requestId);
        assertEquals(SnmpPDU.NOERROR, rsp.errorStatus);
        assertEquals(3, rsp.varBindListSize());
        assertEquals(DESCR, text(rsp, 0));
        assertEquals(NAME, text(rsp, 1));
        assertEquals(LOCATION, text(rsp, 2));
        // the whole, its first half, its second half, and that half's two halves
        assertEquals(Arrays.asList(3, 1, 2, 1, 1), sizes);
        // Only one callback is made for the whole request, not one for each part.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void tooBigRules() throws Exception {
        List<Integer> sizes = new CopyOnWriteArrayList<>();
        SnmpSession s = open(tooBigAgent(sizes), 0, 2000);
        // an error in a later half is blamed on its binding within the whole request
        SnmpPDU rsp = s.send(pdu(s, SnmpPDU.GET, DESCR, NAME, MISSING));
        assertEquals(SnmpPDU.NOSUCHNAME, rsp.errorStatus);
        // Trace: all three get tooBig; [DESCR] is answered; [NAME, MISSING] gets tooBig and
        // splits; [MISSING] gets noSuchName at index 1, which lies after two earlier bindings, so
        // it becomes 3.
        assertEquals(3, rsp.errorIndex);
        // a SET is not split: the requester gets the tooBig
        sizes.clear();
        SnmpPDU request = pdu(s, SnmpPDU.SET);
        request.addVarBind(NAME, new OctetString("a"));
        request.addVarBind(LOCATION, new OctetString("b"));
        rsp = s.send(request);
        assertEquals(SnmpPDU.TOOBIG, rsp.errorStatus);
        assertEquals(request.requestId, rsp.requestId);
        // Only one request, of two bindings, reached the agent.
        assertEquals(Arrays.asList(2), sizes);
    }
}
