/*
 * Tests trap sending and notification receiving over loopback UDP. Each test gets a new
 * SnmpNotificationReceiver on a free port and subscribes listeners that push into blocking queues.
 * Traps are then sent through SnmpTrapSession or by running the external snmptrap command. The
 * test waits on those queues with a timeout and checks what arrives field by field. After each
 * test a one-byte datagram goes to the port, which the filter test expects to make the receiver
 * close its socket.
 */
package ibm.nways.jdm.snmp;

import static org.junit.Assert.*;

import ibm.nways.jdm.common.Counter;
import ibm.nways.jdm.common.Gauge;
import ibm.nways.jdm.common.IPAddress;
import ibm.nways.jdm.common.OID;
import ibm.nways.jdm.common.OctetString;
import ibm.nways.jdm.common.TimeTicks;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Traps: SnmpTrapSession sends v1 traps, SnmpNotificationReceiver receives v1 and v2c
 * notifications from snmptrap and hands them to the subscribed listeners their filters accept.
 */
public class TrapTest {

    private static final String HOST = "127.0.0.1";
    private static final NotificationFilter ALL = p -> true;
    private static final NotificationFilter NONE = p -> false;

    private int port;
    private SnmpNotificationReceiver receiver;
    /**
     * Filled by listener, which adds each PDU the receiver hands it, so tests read deliveries in
     * arrival order.
     */
    private final BlockingQueue<SnmpMetaPDU> got = new LinkedBlockingQueue<>();
    private final NotificationListener listener = got::add;

    @Before
    public void startReceiver() throws Exception {
        // The receiver is bound before any test sends, so no datagram can arrive at an unbound
        // port.
        port = SnmpdAgent.freeUdpPort();
        receiver = new SnmpNotificationReceiver(port);
    }

    @After
    public void stopReceiver() throws Exception {
        // A one-byte datagram is the stop signal; filtersDecideDeliveryAndOneByteStopsReceiver
        // checks that the socket closes after it.
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(new byte[1], 1, InetAddress.getByName(HOST), port));
        }
    }

    private static SnmpMetaPDU next(BlockingQueue<SnmpMetaPDU> q) throws Exception {
        // Waits at most 10 seconds; a null result fails the test instead of letting it hang.
        SnmpMetaPDU pdu = q.poll(10, TimeUnit.SECONDS);
        assertNotNull("no notification arrived", pdu);
        return pdu;
    }

    private void snmptrap(String... args) throws Exception {
        // Builds the argument vector with the command name first and the caller's arguments copied
        // behind it.
        String[] cmd = new String[args.length + 1];
        cmd[0] = "snmptrap";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // Output is merged and discarded, so the child never blocks on a full pipe that nobody
        // reads.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        // An empty MIBS keeps snmptrap from loading MIB modules; every OID passed here is numeric.
        pb.environment().put("MIBS", "");
        Process p = pb.start();
        // waitFor returns false on timeout; a nonzero exit also fails the test.
        assertTrue("snmptrap did not end", p.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    private void v1trap(int specific) throws Exception {
        // The arguments are enterprise, agent address, generic trap 6 (enterprise-specific), the
        // given specific code and uptime 1234, with no varbinds.
        snmptrap("-v1", "-c", "public", HOST + ":" + port, "1.3.6.1.4.1.99", "10.1.2.3", "6",
                 "" + specific, "1234");
    }

    /** The trap SnmpTrap.main builds. */
    private static SnmpTrap sampleTrap() {
        SnmpTrap trap = new SnmpTrap();
        trap.enterprise = new OID("1.2.3.4.5.6.7.8.9");
        trap.communityString = new OctetString("public", true);
        trap.agentAddr = new IPAddress("203.0.113.98");
        trap.genericTrap = 2;
        trap.specificTrap = 3;
        trap.timeStamp = new TimeTicks(45L);
        trap.addVarBind("1.3.18", new Counter(34L));
        trap.addVarBind("1.3.18.1", new Counter(3L));
        trap.addVarBind("1.3.18.2", new Gauge(34L));
        trap.addVarBind("1.3.18.3", new Gauge(3L));
        trap.addVarBind("1.3.5", new OID("1.3.4.6.34"));
        trap.addVarBind("1.0.0.0.2");
        return trap;
    }

    private static void assertSameTrap(SnmpTrap sent, SnmpMetaPDU pdu) {
        // The cast throws if the receiver delivered the trap as some other PDU type.
        SnmpTrap t = (SnmpTrap) pdu;
        assertEquals(sent.enterprise, t.enterprise);
        assertEquals("203.0.113.98", t.agentAddr.getIpAddress());
        assertEquals(sent.genericTrap, t.genericTrap);
        assertEquals(sent.specificTrap, t.specificTrap);
        // Timestamps are compared by numeric value, not as objects.
        assertEquals(sent.timeStamp.value, t.timeStamp.value);
        assertEquals(sent.varBindListSize(), t.varBindListSize());
        for (int i = 0; i < sent.varBindListSize(); i++)
            assertTrue(t.varBindAt(i).toString(), sent.varBindAt(i).equals(t.varBindAt(i)));
    }

    @Test
    public void sentTrapArrivesWhole() throws Exception {
        receiver.subscribe(listener, ALL);
        SnmpTrap trap = sampleTrap();
        // Three send forms are checked: the session's own destination, an explicit host and port,
        // and a copy made by the SnmpTrap copy constructor.
        SnmpTrapSession session = SnmpTrapSession.open(HOST, port);
        try {
            session.send(trap);
            assertSameTrap(trap, next(got));
            session.send(trap, HOST, port);
            assertSameTrap(trap, next(got));
            session.send(new SnmpTrap(trap));
            assertSameTrap(trap, next(got));
        } finally {
            session.close();
        }
    }

    @Test
    public void lastCloseReleasesTrapSocketAndOpenWorksAgain() throws Exception {
        receiver.subscribe(listener, ALL);
        SnmpTrap trap = sampleTrap();
        // Both sessions share one trap socket, so closing the first must leave the second able to
        // send.
        SnmpTrapSession first = SnmpTrapSession.open(HOST, port);
        SnmpTrapSession second = SnmpTrapSession.open(HOST, port);
        first.close();
        second.send(trap);
        assertSameTrap(trap, next(got));
        second.close();
        try {
            // After the last close the test expects SnmpSocketException with this exact message,
            // and a fresh open must work again.
            second.send(trap);
            fail("send after the last close");
        } catch (SnmpSocketException e) {
            assertEquals("SnmpAPI traps not available", e.getMessage());
        }
        SnmpTrapSession again = SnmpTrapSession.open(HOST, port);
        try {
            again.send(trap);
            assertSameTrap(trap, next(got));
        } finally {
            again.close();
        }
    }

    @Test
    public void v1TrapReachesListenerWithSender() throws Exception {
        receiver.subscribe(listener, ALL);
        snmptrap("-v1", "-c", "public", HOST + ":" + port, "1.3.6.1.4.1.99", "10.1.2.3", "6", "17",
                 "1234", "1.3.6.1.2.1.1.5.0", "s", "hello");
        SnmpTrap t = (SnmpTrap) next(got);
        assertEquals(new OID("1.3.6.1.4.1.99"), t.enterprise);
        assertEquals("10.1.2.3", t.agentAddr.getIpAddress());
        assertEquals(6, t.genericTrap);
        assertEquals(17, t.specificTrap);
        assertEquals(1234L, t.timeStamp.value);
        assertEquals(HOST, t.senderAddr.getIpAddress());
        assertEquals(new OID("1.3.6.1.2.1.1.5.0"), t.varBindAt(0).oid);
        assertEquals(new OctetString("hello"), t.varBindAt(0).variable);

        // a v3 notification is not decoded and must not hand the previous trap on again
        snmptrap("-v3", "-u", "md5user", "-l", "authNoPriv", "-a", "MD5", "-A", "md5password",
                 "-e", "0x8000000001020304", HOST + ":" + port, "4321", "1.3.6.1.4.1.99.0.5");
        v1trap(18);
        // Getting 18 next proves the v3 notification put nothing in the queue.
        assertEquals(18, ((SnmpTrap) next(got)).specificTrap);
    }

    @Test
    public void v2cTrapGivesNotifyIdAndTimestamp() throws Exception {
        receiver.subscribe(listener, ALL);
        snmptrap("-v2c", "-c", "public", HOST + ":" + port, "4321", "1.3.6.1.4.1.99.0.5",
                 "1.3.6.1.2.1.1.5.0", "s", "hi");
        SnmpV2PDU pdu = (SnmpV2PDU) next(got);
        assertEquals(new OID("1.3.6.1.4.1.99.0.5"), pdu.get_notify_id());
        assertEquals(4321L, pdu.get_notify_timestamp().value);
        // A v2c notification carries uptime and trap OID as its first two varbinds, so the string
        // sent is at index 2.
        assertEquals(new OctetString("hi"), pdu.varBindAt(2).variable);
    }

    @Test
    public void filtersDecideDeliveryAndOneByteStopsReceiver() throws Exception {
        // the witness is subscribed after the listener, so once it has a trap the listener's
        // turn for that trap is over
        BlockingQueue<SnmpMetaPDU> witness = new LinkedBlockingQueue<>();
        NotificationListener w = witness::add;
        // NONE filter: this listener is registered but must receive nothing.
        receiver.subscribe(listener, NONE);
        receiver.subscribe(w, ALL);
        v1trap(1);
        assertEquals(1, ((SnmpTrap) next(witness)).specificTrap);
        assertTrue(got.isEmpty());

        // changeFilter names the filter being replaced, here NONE, and the one that takes its
        // place.
        receiver.changeFilter(listener, NONE, ALL);
        v1trap(2);
        assertEquals(2, ((SnmpTrap) next(witness)).specificTrap);
        assertEquals(2, ((SnmpTrap) next(got)).specificTrap);

        // Unsubscribe names the filter the entry has now, ALL after the change above.
        receiver.unsubscribe(listener, ALL);
        v1trap(3);
        assertEquals(3, ((SnmpTrap) next(witness)).specificTrap);
        assertTrue(got.isEmpty());

        stopReceiver();
        // Polls up to 500 times 10 ms, about 5 seconds, for the receiver thread to close its
        // socket.
        for (int i = 0; i < 500 && !receiver.sock.isClosed(); i++)
            Thread.sleep(10);
        assertTrue(receiver.sock.isClosed());
    }

    @Test
    public void entrySubscribedWithoutFilterCanBeChangedAndUnsubscribed() throws Exception {
        BlockingQueue<SnmpMetaPDU> witness = new LinkedBlockingQueue<>();
        // Subscribed with a null filter; the steps below show null can be named as the old filter
        // and restored as the new one.
        receiver.subscribe(listener, null);
        receiver.subscribe(witness::add, ALL);

        receiver.changeFilter(listener, null, NONE);
        v1trap(1);
        assertEquals(1, ((SnmpTrap) next(witness)).specificTrap);
        assertTrue(got.isEmpty());

        // Restoring null lets trap 2 reach the listener, so the test expects a null filter to pass
        // everything.
        receiver.changeFilter(listener, NONE, null);
        v1trap(2);
        assertEquals(2, ((SnmpTrap) next(got)).specificTrap);
        assertEquals(2, ((SnmpTrap) next(witness)).specificTrap);

        // Unsubscribing by the null filter must remove the entry, so trap 3 reaches only the
        // witness.
        receiver.unsubscribe(listener, null);
        v1trap(3);
        assertEquals(3, ((SnmpTrap) next(witness)).specificTrap);
        assertTrue(got.isEmpty());
    }

    @Test
    public void receiveErrorEndsTheReceiverWithoutDeliveringAgain() throws Exception {
        receiver.subscribe(listener, ALL);
        // A v2c notification with no extra varbinds, just to have a delivered PDU before the
        // error.
        snmptrap("-v2c", "-c", "public", HOST + ":" + port, "4321", "1.3.6.1.4.1.99.0.5");
        next(got);
        // Closing the socket from outside makes the receiver's next receive fail.
        receiver.sock.close();
        // During this half second a receiver that handed its last PDU on again after the error
        // would refill the queue.
        Thread.sleep(500);
        assertTrue(got.isEmpty());
    }
}
