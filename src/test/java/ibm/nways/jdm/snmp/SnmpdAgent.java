package ibm.nways.jdm.snmp;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;

/**
 * Test helper: one Debian snmpd per test JVM, on a free loopback port, with the repo's etc/snmpd.conf.
 */
public class SnmpdAgent {

    public static final String HOST = "127.0.0.1";
    private static int port = -1;

    public static synchronized int port() throws Exception {
        if (port < 0) {
            port = freeUdpPort();
            File dir = Files.createTempDirectory("snmpd").toFile();
            ProcessBuilder pb = new ProcessBuilder("snmpd", "-f", "-Lo", "-C", "-c",
                    new File("etc/snmpd.conf").getAbsolutePath(), "udp:" + HOST + ":" + port);
            pb.environment().put("SNMP_PERSISTENT_DIR", dir.getPath());
            pb.environment().put("MIBS", "");
            pb.redirectErrorStream(true).redirectOutput(new File(dir, "snmpd.log"));
            final Process p = pb.start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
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

    public static int freeUdpPort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }
}
