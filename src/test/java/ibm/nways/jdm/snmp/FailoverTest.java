/*
 * Runs SnmpSession against a local agent to check failover. A session whose address never answers
 * switches to a backup after its second timeout in a row, tells each AddressChangeListener once,
 * and then gets answers from the new address. The tests also cover version-2 probing of several
 * backups, a custom backup algorithm, a failover where no agent answers, and the hold placed on a
 * session that has no backups. Every session opened through open is closed after each test.
 */
package ibm.nways.jdm.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ibm.nways.jdm.common.AddressChangeEvent;
import ibm.nways.jdm.common.AddressChangeListener;
import ibm.nways.jdm.common.OctetString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** A session whose agent stops answering moves to a backup agent (snmpd on 127.0.0.1). */
public class FailoverTest {

    /**
     * The tests rely on nothing answering on DEAD at the agent port; NAME is sysName.0.
     */
    static final String DEAD = "127.0.0.2", LIVE = SnmpdAgent.HOST, NAME = "1.3.6.1.2.1.1.5.0";

    /**
     * Failover waits on timeouts, so each test is capped at 25 seconds and fails instead of
     * hanging.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(25);

    private final List<SnmpSession> sessions = new ArrayList<>();

    @After
    public void release() {
        sessions.forEach(SnmpSession::close);
    }

    /**
     * Records every address change, and first opens at the first one so a test can wait on it; the
     * list can be read by the test while another thread adds to it.
     */
    static class Recorder implements AddressChangeListener {
        final List<AddressChangeEvent> events = new CopyOnWriteArrayList<>();
        final CountDownLatch first = new CountDownLatch(1);

        public void ipAddressChanged(AddressChangeEvent e) {
            events.add(e);
            first.countDown();
        }
    }

    /**
     * Each session gets its own retries and timeout; it is kept so that release closes it.
     */
    private SnmpSession open(String addr, int retries, int timeout) throws Exception {
        SnmpSession s = SnmpSession.open(addr, "public", "private", retries, timeout, SnmpdAgent.port());
        sessions.add(s);
        return s;
    }

    private static BlockingQueue<SnmpPDU> sendGet(SnmpSession s) {
        BlockingQueue<SnmpPDU> answers = new LinkedBlockingQueue<>();
        SnmpPDU p = s.makePDU();
        p.operation = SnmpPDU.GET;
        p.addVarBind(NAME);
        // The callback puts whatever PDU comes back into the queue, including the one for a
        // request that got no answer.
        s.send(p, (id, rsp, sess, data) -> answers.add((SnmpPDU) rsp), null);
        return answers;
    }

    private static SnmpPDU get(SnmpSession s) throws Exception {
        // Waits at most 10 seconds and fails the test instead of returning null.
        SnmpPDU rsp = sendGet(s).poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", rsp);
        return rsp;
    }

    private static String name(SnmpPDU rsp) {
        assertEquals(0, rsp.errorStatus);
        return ((OctetString) rsp.varBindAt(0).get_value()).toDisplayString();
    }

    /** Two GETs time out (one past max_consecutive_timeouts); waits for the switch to end. */
    private static void timeOutTwiceAndSwitch(SnmpSession s, Recorder r) throws Exception {
        // Each GET must come back with errorStatus 100, and the first one alone must not cause a
        // switch.
        assertEquals(100, get(s).errorStatus);
        assertTrue("one timeout must not switch", r.events.isEmpty());
        assertEquals(100, get(s).errorStatus);
        assertTrue("no AddressChangeEvent", r.first.await(5, TimeUnit.SECONDS));
        // Listeners may be told before the switch ends, so this polls isSwitching every 50 ms for
        // up to 100 tries, 5 seconds in all.
        for (int i = 0; s.isSwitching() && i < 100; i++)
            Thread.sleep(50);
        assertFalse(s.isSwitching());
    }

    private static void assertMoved(Recorder r, String to) {
        assertEquals(1, r.events.size());
        assertEquals(DEAD, r.events.get(0).getOldAddress());
        assertEquals(to, r.events.get(0).getNewAddress());
    }

    @Test
    public void deadPrimarySwitchesToLiveBackupAndTellsEachListenerOnce() throws Exception {
        // The name read from the live agent directly is the value the switched session must
        // return.
        String expected = name(get(open(LIVE, 1, 1000)));
        // No retries and a short timeout make each GET to the dead address fail quickly.
        SnmpSession s = open(DEAD, 0, 200);
        s.addBackupAddress(LIVE);
        Recorder a = new Recorder(), b = new Recorder();
        s.addAddressChangeListener(a);
        s.addAddressChangeListener(b);

        timeOutTwiceAndSwitch(s, a);

        assertEquals(LIVE, s.getIpAddress());
        assertEquals(DEAD, s.getPrimaryIpAddress());
        assertEquals(expected, name(get(s)));
        assertMoved(a, LIVE);
        assertMoved(b, LIVE);
    }

    @Test
    public void v2cSessionProbesEveryBackupAndTakesTheOneThatAnswers() throws Exception {
        SnmpSession s = open(DEAD, 0, 200);
        s.setVersion(2);
        s.addBackupAddresses(new Vector<>(Arrays.asList("127.0.0.3", LIVE)));
        Recorder r = new Recorder();
        s.addAddressChangeListener(r);

        timeOutTwiceAndSwitch(s, r);

        assertMoved(r, LIVE);
        SnmpPDU rsp = get(s);
        // After the switch the session still uses version 2, so its answers arrive as SnmpV2PDU.
        assertTrue(rsp instanceof SnmpV2PDU);
        assertFalse(name(rsp).isEmpty());
    }

    @Test
    public void backupAlgorithmChoosesTheAddressWhileAnotherSessionWaitsOnTheDeadAgent() throws Exception {
        // A second session keeps a GET outstanding to the dead address during the switch; at the
        // end it must still have no answer.
        BlockingQueue<SnmpPDU> other = sendGet(open(DEAD, 2, 1000));
        SnmpSession s = open(DEAD, 0, 200);
        s.addBackupAddress("127.0.0.3");
        AtomicInteger asked = new AtomicInteger();
        // The algorithm must be asked exactly once, and its answer, LIVE, is taken in place of the
        // listed backup 127.0.0.3.
        s.setBackupAlgorithm(() -> {
            asked.incrementAndGet();
            return LIVE;
        });
        Recorder r = new Recorder();
        s.addAddressChangeListener(r);

        timeOutTwiceAndSwitch(s, r);

        assertEquals(1, asked.get());
        assertMoved(r, LIVE);
        assertEquals(LIVE, s.getIpAddress());
        assertFalse(name(get(s)).isEmpty());
        assertTrue("the other session's request is still pending", other.isEmpty());
    }

    @Test
    public void failoverWithNoAgentAnsweringKeepsTheAddressSetBefore() throws Exception {
        SnmpSession s = open(DEAD, 0, 200);
        s.addBackupAddress("127.0.0.3");
        // After setAddress, a failover that finds no answering agent must leave the session on
        // this address and fire no event.
        s.setAddress("127.0.0.4");
        Recorder r = new Recorder();
        s.addAddressChangeListener(r);
        assertEquals(100, get(s).errorStatus);
        assertEquals(100, get(s).errorStatus);
        for (int i = 0; s.isSwitching() && i < 100; i++)
            Thread.sleep(50);
        assertFalse(s.isSwitching());
        assertEquals("127.0.0.4", s.getIpAddress());
        assertTrue(r.events.isEmpty());
    }

    @Test
    public void withoutBackupsTimeoutsHoldTheSessionUntilTheHoldPasses() throws Exception {
        // With no backups, the second timeout puts the session on hold: later GETs come back with
        // 100 at once and are not sent, as the send count shows.
        SnmpSession s = open(DEAD, 0, 200);
        Recorder r = new Recorder();
        s.addAddressChangeListener(r);
        assertEquals(100, get(s).errorStatus);
        assertEquals(100, get(s).errorStatus);
        assertEquals(2, s.getSnmpStats().getSends());

        assertEquals(100, get(s).errorStatus);
        assertEquals("a held GET is not sent", 2, s.getSnmpStats().getSends());
        // Tries every 250 ms, for up to about 10 seconds, until a GET is sent again, which marks
        // the end of the hold.
        for (int i = 0; s.getSnmpStats().getSends() == 2 && i < 40; i++) {
            Thread.sleep(250);
            assertEquals(100, get(s).errorStatus);
        }
        assertEquals("a GET after the hold is sent", 3, s.getSnmpStats().getSends());
        assertTrue(r.events.isEmpty());
        assertEquals(DEAD, s.getIpAddress());
    }
}
