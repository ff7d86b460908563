/*
 * Starts one snmpd per JVM on demand and returns its port, and runs small scripted v1 agents on
 * loopback sockets for answers snmpd does not give. port is synchronized and caches the port, so
 * only the first caller starts snmpd and waits for it, and every later call gets the same agent.
 */
package ibm.nways.jdm.snmp;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.function.Consumer;

/**
 * Test helper: one Debian snmpd per test JVM, on a free loopback port, with the repo's etc/snmpd.conf;
 * and scripted agents for answers snmpd does not give.
 */
public class SnmpdAgent {

    public static final String HOST = "127.0.0.1";
    /**
     * -1 means snmpd has not been started.
     */
    private static int port = -1;

    public static synchronized int port() throws Exception {
        if (port < 0) {
            port = freeUdpPort();
            File dir = Files.createTempDirectory("snmpd").toFile();
            // -f keeps snmpd in the foreground so the Process handle controls it, -C limits it to
            // the given config file, and -Lo logs to standard output, which goes to a log file.
            ProcessBuilder pb = new ProcessBuilder("snmpd", "-f", "-Lo", "-C", "-c",
                    new File("etc/snmpd.conf").getAbsolutePath(), "udp:" + HOST + ":" + port);
            // A fresh temporary persistent directory on each run, and an empty MIBS so no MIB
            // modules are loaded.
            pb.environment().put("SNMP_PERSISTENT_DIR", dir.getPath());
            pb.environment().put("MIBS", "");
            pb.redirectErrorStream(true).redirectOutput(new File(dir, "snmpd.log"));
            final Process p = pb.start();
            // Stops snmpd when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            // Up to 50 probes of sysUpTime with no retries and a 0.2 s timeout; the first exit
            // status 0 means snmpd answers.
            for (int i = 0; i < 50; i++) {
                Process q = new ProcessBuilder("snmpget", "-v1", "-c", "public", "-r0", "-t", "0.2",
                        HOST + ":" + port, "1.3.6.1.2.1.1.3.0").redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (q.waitFor() == 0)
                    return port;
            }
            throw new IllegalStateException("snmpd did not answer on port " + port);
        }
        return port;
    }

    /** A v1 agent on a loopback port: it waits delayMs, then answers each request as answer makes it. */
    public static DatagramSocket scripted(long delayMs, Consumer<SnmpPDU> answer) throws Exception {
        // Bound to a free port on loopback; callers learn the port through getLocalPort.
        DatagramSocket sock = new DatagramSocket(0, InetAddress.getByName(HOST));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                while (true) {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    sock.receive(in);
                    // buf is reused for every packet; the received length keeps decoding within
                    // this datagram.
                    SnmpPDU p = new SnmpPDU(buf, in.getLength());
                    Thread.sleep(delayMs);
                    p.operation = SnmpPDU.RESPONSE;
                    answer.accept(p);
                    byte[] out = p.encode();
                    sock.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        });
        // A daemon thread, so a scripted agent never keeps the JVM running.
        t.setDaemon(true);
        t.start();
        return sock;
    }

    public static int freeUdpPort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }
}
