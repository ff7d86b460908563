package ibm.nways.jdm.snmp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.log4j.Category;

/**
 * The statics that all sessions share: the worker threads, the API wide statistics, the trace
 * stream, the socket traps are sent from and the local SNMPv3 engine.
 */
public class SnmpAPI extends SnmpV1API {

    static final Category log = Category.getInstance(SnmpAPI.class.getName());

    /**
     * System property naming a file that every request, response and trap is traced to.
     */
    public static final String TRACE_FILE_PROPERTY = "ibm.nways.jdm.snmp.traceFile";

    /**
     * True once the statics of the API are ready; sessions cannot be opened before.
     */
    public static boolean initialized = false;

    /**
     * True where the platform's own character set is EBCDIC: passwords are then translated to
     * ASCII before keys are made from them.
     */
    public static boolean useEBCDIC = "A".getBytes()[0] == (byte) 0xC1;

    /** runs the work that must not hold up the socket's receive thread */
    static SnmpThreadPool threadpool = new SnmpThreadPool("SnmpWorker");

    /** the socket traps are sent from while any trap session is open */
    static DatagramSocket trapSocket = null;
    private static int trapSessions = 0;

    private static SnmpStatistics stats = new SnmpStatistics();
    private static PrintStream traceFile = openTraceFile();

    /**
     * The local SNMPv3 engine, which checks the messages addressed to it: its engine ID
     * (RFC 3411 form: enterprise 2, then this host's IPv4 or IPv6 address), its authentication
     * (HMAC-MD5-96) and privacy (DES) engines, and the counts of the messages it refused.
     */
    static byte[] localEngineId = makeLocalEngineId();
    static SnmpV3Auth authEngine;
    static SnmpV3Priv privEngine = new SnmpV3DesPriv();
    static int wrongDigests = 0;
    static int unknownUserNames = 0;
    static int unknownEngineIds = 0;

    static {
        try {
            authEngine = Usm.createAuthEngine(1);
        } catch (Exception e) {
            log.error("SnmpAPI: cannot create the local authentication engine: " + e);
        }
        initialized = true;
    }

    /**
     * Returns the stream requests and responses are traced to, or null when tracing is off.
     */
    public static PrintStream getTraceFile() {
        return traceFile;
    }

    /**
     * Returns the statistics of all sessions together.
     */
    public static SnmpStatistics getSnmpStats() {
        return stats;
    }

    /**
     * Opens the trap socket for a new trap session, unless another one has it open already.
     */
    static synchronized void initializeTraps() throws SocketException {
        if (trapSocket == null) {
            trapSocket = new DatagramSocket();
        }
        trapSessions++;
    }

    /**
     * Called when a trap session closes; the last one closes the trap socket.
     */
    static synchronized void terminateTraps() {
        if (trapSessions > 0 && --trapSessions == 0) {
            trapSocket.close();
            trapSocket = null;
        }
    }

    private static PrintStream openTraceFile() {
        String name = System.getProperty(TRACE_FILE_PROPERTY);
        if (name == null) {
            return null;
        }
        try {
            return new PrintStream(new FileOutputStream(name, true), true);
        } catch (IOException e) {
            log.error("SnmpAPI: cannot open trace file " + name + ": " + e);
            return null;
        }
    }

    private static byte[] makeLocalEngineId() {
        byte[] address;
        try {
            address = InetAddress.getLocalHost().getAddress();
        } catch (UnknownHostException e) {
            address = InetAddress.getLoopbackAddress().getAddress();
        }
        byte[] id = new byte[5 + address.length];
        id[0] = (byte) 0x80;
        id[3] = 2;
        id[4] = (byte) (address.length == 4 ? 1 : 2);
        System.arraycopy(address, 0, id, 5, address.length);
        return id;
    }
}
