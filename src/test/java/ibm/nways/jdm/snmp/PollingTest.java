/*
 * Checks the polling of SnmpSession against the local agent and against scripted agents. It covers
 * SnmpPoller rounds with new and previous values, prefilter and filter, TablePoller walks with a
 * row cap and a repeat walk when changed is set, round spacing after a slow first walk, errors
 * that blame no binding, PseudoPoller and SwadeohPoller notifications, and adding and removing
 * pollers as an array. A session keys its poll drivers by interval in pollDrivers, and removing
 * the last poller of an interval must drop that driver. Expected values are read with the agent's
 * command-line tools.
 */
package ibm.nways.jdm.snmp;

import static org.junit.Assert.*;

import ibm.nways.jdm.common.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;

public class PollingTest {

    /**
     * UPTIME and NAME are sysUpTime.0 and sysName.0; DESCR and TYPE are the ifDescr and ifType
     * columns.
     */
    static final OID UPTIME = new OID("1.3.6.1.2.1.1.3.0"), NAME = new OID("1.3.6.1.2.1.1.5.0");
    static final OID DESCR = new OID("1.3.6.1.2.1.2.2.1.2"), TYPE = new OID("1.3.6.1.2.1.2.2.1.3");

    static SnmpSession open(int version) throws Exception {
        SnmpSession s = SnmpSession.open(SnmpdAgent.HOST, "public", "private", 1, 1000, SnmpdAgent.port());
        s.setVersion(version);
        s.cancelRedShift();
        return s;
    }

    /** What Debian's snmpwalk/snmpget print for the OID, one "OID value" line per instance. */
    static List<String> agent(String tool, OID oid) throws Exception {
        // -On prints numeric OIDs and -Oq prints just "OID value", the form the tests build; an
        // empty MIBS keeps MIB files from being loaded.
        ProcessBuilder pb = new ProcessBuilder(tool, "-v1", "-c", "public", "-On", "-Oq",
                SnmpdAgent.HOST + ":" + SnmpdAgent.port(), oid.toString());
        pb.environment().put("MIBS", "");
        Process p = pb.start();
        List<String> out = new BufferedReader(new InputStreamReader(p.getInputStream())).lines().collect(Collectors.toList());
        // The output is read to its end before waitFor, so the tool cannot block on a full pipe.
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        return out;
    }

    static void await(CountDownLatch l) throws InterruptedException {
        assertTrue("rounds missing", l.await(10, TimeUnit.SECONDS));
    }

    /** Lets n rounds of another 500 ms poller pass on the session. */
    static void rounds(SnmpSession s, int n) throws Exception {
        CountDownLatch l = new CountDownLatch(n);
        // A counting poller of UPTIME at 500 ms, used to show that other pollers removed from the
        // session get no further calls.
        SnmpPoller p = new SnmpPoller(500, new OID[] {UPTIME}, (c, nv, ov, t) -> l.countDown());
        s.add(p, null);
        await(l);
        s.remove(p);
    }

    static final String COLUMN = "1.3.6.1.4.1.99.1.1";

    /** Answers each binding with the next of rows COLUMN.1 to COLUMN.10, then 1.3.6.1.4.1.99.2.0. */
    static void nextOfTenRows(SnmpPDU p) {
        Vector<SnmpVarBind> vbs = new Vector<>();
        for (int i = 0; i < p.varBindListSize(); i++) {
            OID next = new OID("1.3.6.1.4.1.99.2.0");
            for (int row = 10; row >= 1; row--)
                if (Arrays.compare(new OID(COLUMN + "." + row).value, p.varBindAt(i).get_oid().value) > 0)
                    next = new OID(COLUMN + "." + row);
            vbs.add(new SnmpVarBind(next, Integer.valueOf(next.value[next.value.length - 1])));
        }
        p.set_vblist(vbs);
    }

    @Test
    public void snmpPollerGetsValuesEveryRoundWithThePreviousOnes() throws Exception {
        SnmpSession s = open(1);
        List<Object[]> seen = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch three = new CountDownLatch(3);
        SnmpPoller p = new SnmpPoller(1000, new OID[] {UPTIME, NAME}, (c, nv, ov, t) -> {
            // Copies keep each round's values as they were when the action ran.
            seen.add(new Object[] {c, nv.clone(), ov.clone()});
            three.countDown();
        });
        // With keepOldValues, a round's old values are the previous round's new ones, and the
        // first round's are all null.
        p.keepOldValues = true;
        try {
            s.add(p, "cookie");
            await(three);
        } finally {
            s.remove(p);
            s.close();
        }
        String name = agent("snmpget", NAME).get(0);
        for (int i = 0; i < seen.size(); i++) {
            Object[] r = seen.get(i), nv = (Object[]) r[1], ov = (Object[]) r[2];
            assertEquals("cookie", r[0]);
            // nv[1] is the sysName text and must match snmpget's quoted line.
            assertEquals(name, "." + NAME + " \"" + nv[1] + "\"");
            assertTrue(nv[0] instanceof TimeTicks);
            if (i == 0) {
                assertArrayEquals(new Object[2], ov);
            } else {
                assertArrayEquals(((Object[]) seen.get(i - 1)[1]), ov);
                assertTrue(((TimeTicks) nv[0]).value > ((TimeTicks) ov[0]).value);
            }
        }
    }

    @Test
    public void falseFilterStopsTheActionMissingOidIsNotSupportedAndRemoveStopsAndDropsTheDriver() throws Exception {
        SnmpSession s = open(2);
        List<Object> missing = Collections.synchronizedList(new ArrayList<>());
        int[] filtered = {0}, acted = {0};
        CountDownLatch three = new CountDownLatch(3);
        // 1.3.6.1.2.1.1.99.0 is expected to be missing on the agent, so its value must come back
        // as NotSupported.
        SnmpPoller p = new SnmpPoller(500, new OID[] {UPTIME, new OID("1.3.6.1.2.1.1.99.0")}, (c, nv, ov, t) -> acted[0]++);
        p.prefilter = (c, nv, ov, t) -> {
            missing.add(nv[1]);
            three.countDown();
        };
        // The count is never negative, so the filter always returns false after counting its call,
        // and the action must never run.
        p.filter = (c, nv, ov, t) -> filtered[0]++ < 0;
        try {
            s.add(p, null);
            await(three);
            // Once the last 500 ms poller is removed, its driver must be gone and the prefilter
            // must not be called again.
            s.remove(p);
            int calls = missing.size();
            assertNull(s.pollDrivers.get(500));
            rounds(s, 2);
            assertEquals(calls, missing.size());
            assertEquals(calls, filtered[0]);
            assertEquals(0, acted[0]);
            for (Object v : missing)
                assertTrue(v instanceof NotSupported);
        } finally {
            s.remove(p);
            s.close();
        }
    }

    @Test
    public void tablePollerGetsEveryRowEachRoundIsCappedByMaxRowsAndRewalksWhenChanged() throws Exception {
        SnmpSession s = open(1), s2 = open(1);
        List<List<String>> seen = Collections.synchronizedList(new ArrayList<>());
        List<Long> answers = Collections.synchronizedList(new ArrayList<>());
        List<List<String>> capped = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch four = new CountDownLatch(4), one = new CountDownLatch(1);
        OID[] cols = {DESCR, TYPE};
        TablePoller[] tp = new TablePoller[1];
        // A cap of Integer.MAX_VALUE puts no limit on rows.
        tp[0] = new TablePoller(500, cols, null, Integer.MAX_VALUE, (c, rc, nv, ov, t) -> {
            List<String> rows = new ArrayList<>();
            for (int j = 0; j < cols.length; j++)
                for (int i = 0; i < rc.size(); i++) {
                    Object v = ((Object[]) nv.elementAt(i))[j];
                    rows.add("." + cols[j] + "." + rc.elementAt(i) + " " + (v instanceof OctetString ? "\"" + v + "\"" : v));
                }
            seen.add(rows);
            // The session's receive count after each round, used to measure how many answers a
            // round takes.
            answers.add(s.getSnmpStats().getReceives());
            // Setting changed during the second round asks the poller to walk the table again.
            if (seen.size() == 2)
                tp[0].changed = true;
            four.countDown();
        });
        // A cap of 1 on a second session: only the first row may reach the action.
        TablePoller cap = new TablePoller(500, new OID[] {DESCR}, null, 1, (c, rc, nv, ov, t) -> {
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < rc.size(); i++)
                rows.add("." + DESCR + "." + rc.elementAt(i) + " \"" + ((Object[]) nv.elementAt(i))[0] + "\"");
            capped.add(rows);
            one.countDown();
        });
        try {
            s.add(tp[0], null);
            s2.add(cap, null);
            await(four);
            await(one);
        } finally {
            s.remove(tp[0]);
            s2.remove(cap);
            s.close();
            s2.close();
        }
        // snmpwalk lists every DESCR row and then every TYPE row, the same column-by-column order
        // the action builds.
        List<String> descr = agent("snmpwalk", DESCR), expected = new ArrayList<>(descr);
        expected.addAll(agent("snmpwalk", TYPE));
        for (List<String> rows : seen.subList(0, 4))
            assertEquals(expected, rows);
        assertEquals(descr.subList(0, 1), capped.get(0));
        // Round 3 saw changed: the walk after it is one get-next per row and one past the column.
        // Responses are counted before they are handled; a send is counted only after it left.
        long perRound = answers.get(2) - answers.get(1);
        // For example, with 3 rows and perRound answers in a plain round, the round after the new
        // walk takes perRound + 4.
        assertEquals(perRound + descr.size() + 1, answers.get(3) - answers.get(2));
    }

    @Test
    public void tableRoundsKeepTheirIntervalAfterWaitingForTheFirstWalk() throws Exception {
        // 11 get-nexts of 250 ms each: the first walk outlasts the first wakeup, which is retried
        try (DatagramSocket agent = SnmpdAgent.scripted(250, PollingTest::nextOfTenRows)) {
            // One retry and a 1000 timeout let each 250 ms reply arrive in time.
            SnmpSession s = SnmpSession.open(SnmpdAgent.HOST, "public", "private", 1, 1000, agent.getLocalPort());
            s.cancelRedShift();
            List<long[]> rounds = Collections.synchronizedList(new ArrayList<>());
            CountDownLatch two = new CountDownLatch(2);
            TablePoller tp = new TablePoller(2000, new OID[] {new OID(COLUMN)}, null, Integer.MAX_VALUE, (c, rc, nv, ov, t) -> {
                rounds.add(new long[] {System.currentTimeMillis(), rc.size()});
                two.countDown();
            });
            try {
                s.add(tp, null);
                await(two);
            } finally {
                s.remove(tp);
                s.close();
            }
            // The first round must carry all ten rows of the scripted column.
            assertEquals(10, rounds.get(0)[1]);
            long gap = rounds.get(1)[0] - rounds.get(0)[0];
            // The second round must come within one 2000 interval of the first, so the retried
            // wakeup must not shift later rounds.
            assertTrue("second round " + gap + " ms after the first", gap < 2000);
        }
    }

    @Test
    public void errorThatBlamesNoBindingEndsTheRoundWithTimeouts() throws Exception {
        // Only errorStatus is set to GENERR, so the answer blames no binding.
        try (DatagramSocket agent = SnmpdAgent.scripted(0, p -> p.errorStatus = SnmpPDU.GENERR)) {
            SnmpSession s = SnmpSession.open(SnmpdAgent.HOST, "public", "private", 1, 1000, agent.getLocalPort());
            List<Object> seen = Collections.synchronizedList(new ArrayList<>());
            CountDownLatch two = new CountDownLatch(2);
            SnmpPoller p = new SnmpPoller(500, new OID[] {UPTIME}, (c, nv, ov, t) -> {
                seen.add(nv[0]);
                two.countDown();
            });
            try {
                s.add(p, null);
                await(two);
            } finally {
                s.remove(p);
                s.close();
            }
            // Compared by identity with the shared Timeout instance.
            assertSame(SingleInstanceFactory.getInstance("ibm.nways.jdm.common.Timeout"), seen.get(0));
        }
    }

    @Test
    public void pseudoAndSwadeohPollersAreToldOfEachRound() throws Exception {
        SnmpSession s = open(1);
        List<Object> pseudo = Collections.synchronizedList(new ArrayList<>());
        List<long[]> rounds = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch three = new CountDownLatch(3);
        // An SnmpPoller without an action still adds its two OIDs to each round, in one PDU, as
        // numOIDs 2 and numPDUs 1 confirm.
        SnmpPoller p = new SnmpPoller(500, new OID[] {UPTIME, NAME}, null);
        PseudoPoller ps = new PseudoPoller(500, (c, t) -> pseudo.add(c));
        SwadeohPoller sw = new SwadeohPoller(500, null);
        sw.action = (c, t) -> {
            rounds.add(new long[] {sw.scheduledStartTime, sw.actualStartTime, sw.pdusBuiltTime, sw.pdusReceivedTime,
                    sw.dataExtractedTime, sw.pollersDoneTime, sw.pseudosDoneTime, t, sw.numOIDs, sw.numPDUs});
            three.countDown();
        };
        try {
            s.add(p, null);
            s.add(ps, "pseudo");
            s.add(sw, null);
            await(three);
        } finally {
            s.remove(p);
            s.remove(ps);
            s.remove(sw);
            s.close();
        }
        assertTrue(pseudo.size() >= 3);
        assertEquals(Collections.nCopies(pseudo.size(), "pseudo"), pseudo);
        for (int i = 0; i < 3; i++) {
            long[] r = rounds.get(i);
            assertTrue(r[0] > 0);
            // The times must not decrease from the scheduled start through each stage to t.
            for (int k = 1; k < 8; k++)
                assertTrue("timing field " + k, r[k - 1] <= r[k]);
            assertEquals(2, r[8]);
            assertEquals(1, r[9]);
            // Actual start times must rise from round to round.
            if (i > 0)
                assertTrue(rounds.get(i - 1)[1] < r[1]);
        }
    }

    @Test
    public void arrayAddWithMixedIntervalsThrowsAndArrayRemoveRemovesAll() throws Exception {
        SnmpSession s = open(1);
        int[] calls = {0, 0};
        CountDownLatch both = new CountDownLatch(4);
        SnmpPoller a = new SnmpPoller(500, new OID[] {UPTIME}, (c, nv, ov, t) -> { calls[0]++; both.countDown(); });
        SnmpPoller b = new SnmpPoller(500, new OID[] {NAME}, (c, nv, ov, t) -> { calls[1]++; both.countDown(); });
        AbstractSnmpPoller[] ab = {a, b};
        try {
            try {
                // Pollers with intervals 500 and 700 cannot be added together, and the failed add
                // must leave no driver.
                s.add(new AbstractSnmpPoller[] {a, new SnmpPoller(700, new OID[] {NAME}, null)}, null);
                fail("mixed intervals added");
            } catch (Exception e) {
                assertEquals("all pollers in the array must have the same polling interval", e.getMessage());
            }
            assertTrue(s.pollDrivers.isEmpty());
            // Both pollers share the 500 ms driver; the latch counts calls from either, and the
            // later before check proves that each one ran.
            s.add(ab, null);
            await(both);
            // Removing the array removes both pollers, so the 500 ms driver must be dropped.
            s.remove(ab);
            int[] before = calls.clone();
            assertNull(s.pollDrivers.get(500));
            rounds(s, 2);
            assertArrayEquals(before, calls);
            assertTrue(before[0] > 0 && before[1] > 0);
        } finally {
            // Removing again here also covers a failure that happens before the earlier remove.
            s.remove(ab);
            s.close();
        }
    }
}
