/*
 * Tests SNMPv3 sessions against the shared snmpd with an MD5 user without privacy and a SHA user
 * with DES privacy, using the engine ID the agent is configured with. Local tests then check key
 * localisation, encryption of the scoped PDU, and refusal of responses with a bad MAC or a stale
 * time. Sessions are opened through SnmpV3Session.open and closed in finally blocks. Some tests
 * walk the encoded message's BER fields by hand with SnmpBERlength and SnmpMetaPDU.nextField to
 * reach the security parameters and the scoped PDU.
 */
package ibm.nways.jdm.snmp;

import static org.junit.Assert.*;

import ibm.nways.jdm.common.Hex;
import ibm.nways.jdm.common.OctetString;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class SnmpV3Test {

    private static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
    /**
     * Codes passed as the protocol argument of SnmpV3Session.open.
     */
    private static final int MD5 = 1, SHA = 2;

    /** The agent's snmpEngineID for "engineID javatest": 80 00 1f 88 04, then the text. */
    private static byte[] engineId() {
        byte[] id = new byte[13];
        System.arraycopy(new byte[] {(byte) 0x80, 0, 0x1f, (byte) 0x88, 4}, 0, id, 0, 5);
        System.arraycopy("javatest".getBytes(), 0, id, 5, 8);
        return id;
    }

    private static SnmpV3Session open(String user, int proto, String auth, String priv) throws Exception {
        return SnmpV3Session.open(SnmpdAgent.HOST, user, proto, auth, priv, engineId(), 1, 1000,
                SnmpdAgent.port());
    }

    private static SnmpPDU get(SnmpV3Session s) {
        SnmpPDU p = s.makePDU();
        p.operation = SnmpPDU.GET;
        p.addVarBind(SYS_NAME);
        return s.send(p);
    }

    /** GETs sysName.0; a first answer may be the notInTimeWindow REPORT that sets the clock. */
    private static void getsSysName(String user, int proto, String auth, String priv) throws Exception {
        SnmpV3Session s = open(user, proto, auth, priv);
        try {
            SnmpPDU r = get(s);
            if (r.operation == SnmpPDU.REPORT)
                r = get(s);
            assertEquals(r.toString(), SnmpPDU.RESPONSE, r.operation);
            assertEquals(0, r.errorStatus);
            assertEquals(1, r.varBindListSize());
            // sysName is compared with the kernel hostname file, so the test needs a Linux /proc.
            String hostname = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname"))).trim();
            assertEquals(new OctetString(hostname), r.firstVarBind().get_value());
        } finally {
            s.close();
        }
    }

    @Test
    public void md5AuthNoPrivUserGetsSysName() throws Exception {
        getsSysName("md5user", MD5, "md5password", null);
    }

    @Test
    public void shaDesAuthPrivUserGetsSysName() throws Exception {
        getsSysName("shauser", SHA, "shapassword", "despassword");
    }

    @Test
    public void wrongAuthPasswordGetsNoValue() throws Exception {
        // The registered md5user entry is saved before the wrong-password session is opened and
        // added back afterwards, so later tests find the saved entry.
        User saved = User.getUser("md5user");
        SnmpV3Session s = open("md5user", MD5, "notmd5password", null);
        try {
            // Both answers, including any second one after a first report, must carry no bindings
            // and one of the two accepted error statuses.
            for (int i = 0; i < 2; i++) {
                SnmpPDU r = get(s); // the agent's unauthenticated report, refused, or a timeout
                assertEquals(r.toString(), 0, r.varBindListSize());
                assertTrue(r.toString(), r.errorStatus == 103 || r.errorStatus == 100);
            }
        } finally {
            s.close();
            if (saved != null)
                User.addUser(saved);
        }
    }

    @Test
    public void passwordKeysLocaliseToRfc3414Vectors() {
        // The engine ID is twelve bytes, all zero except the last, which is 2.
        byte[] engine = new byte[12];
        engine[11] = 2;
        assertEquals("526f5eed9fcce26f8964c2930787d82b",
                Hex.toString(new SnmpLKey(new SnmpKey("MD5", "maplesyrup"), engine).getValue()));
        assertEquals("6695febc9288e36282235fc7151f128497b38f3f",
                Hex.toString(new SnmpLKey(new SnmpKey("SHA-1", "maplesyrup"), engine).getValue()));
    }

    /** Index of the field after msgSecurityParameters: the scoped PDU, plain or encrypted. */
    private static int secParamsAt(byte[] m) {
        // Returns where msgSecurityParameters starts. Byte 0 is the message SEQUENCE tag, its
        // length field starts at index 1 and spans size bytes, and msgVersion then takes 3 bytes:
        // tag, length and one content byte. Adding nextField skips msgGlobalData.
        int i = 1 + SnmpBERlength.size(m, 1) + 3; // message SEQUENCE, msgVersion
        return i + SnmpMetaPDU.nextField(m, i);   // msgGlobalData
    }

    @Test
    public void encryptedRequestDecryptsBackToItsScopedPdu() throws Exception {
        SnmpV3Session s = open("shauser", SHA, "shapassword", "despassword");
        try {
            V3SessionInfo priv = (V3SessionInfo) s.getSecurityInfo();
            // Same user, engine and authentication as the session but no privacy part, so the same
            // PDU encodes with a plaintext scoped PDU to compare against.
            V3SessionInfo plain = new V3SessionInfo(User.getUser("shauser"), engineId(), priv.authEngine, null);
            SnmpPDU p = s.makePDU();
            p.operation = SnmpPDU.GET;
            p.requestId = 4711;
            p.addVarBind(SYS_NAME);

            byte[] pm = p.encode(plain);
            int sp = secParamsAt(pm);
            int at = sp + SnmpMetaPDU.nextField(pm, sp);
            byte[] scoped = Arrays.copyOfRange(pm, at, at + SnmpMetaPDU.nextField(pm, at));
            // 48 is the SEQUENCE tag a plaintext scoped PDU starts with.
            assertEquals(48, scoped[0]);

            byte[] m = p.encode(priv);
            sp = secParamsAt(m);
            SnmpMsgBuffer buf = new SnmpMsgBuffer(m);
            // Skips the tag and length of msgSecurityParameters so SnmpV3SecParams parses its
            // content.
            buf.index = sp + 1 + SnmpBERlength.size(m, sp + 1);
            SnmpV3SecParams params = new SnmpV3SecParams(buf);
            assertEquals(8, params.getMessageIV().length);
            at = sp + SnmpMetaPDU.nextField(m, sp);
            // 4 is the OCTET STRING tag that wraps the encrypted scoped PDU in place of the
            // SEQUENCE.
            assertEquals(4, m[at]);
            buf.len = SnmpBERlength.decode(m, at + 1);
            buf.index = at + 1 + SnmpBERlength.size(m, at + 1);
            // DES encrypts 8-byte blocks, so the ciphertext is the plaintext padded to the next
            // multiple of 8: at least as long and under 8 longer, for example 45 bytes giving 48.
            assertTrue(buf.len % 8 == 0 && buf.len >= scoped.length && buf.len < scoped.length + 8);
            assertFalse(Arrays.equals(scoped, Arrays.copyOfRange(m, buf.index, buf.index + scoped.length)));

            // Decrypts in place inside buf using the IV carried in params, after which its first
            // bytes must equal the plaintext.
            priv.privEngine.decrypt(params, buf);
            assertArrayEquals(scoped, Arrays.copyOfRange(m, buf.index, buf.index + scoped.length));
        } finally {
            s.close();
        }
    }

    @Test
    public void responseWithBadMacOrStaleTimeIsRefused() throws Exception {
        SnmpV3Session s = open("md5user", MD5, "md5password", null);
        try {
            V3SessionInfo info = (V3SessionInfo) s.getSecurityInfo();
            SnmpPDU p = s.makePDU();
            p.operation = SnmpPDU.RESPONSE;
            p.requestId = 4712;
            p.addVarBind(SYS_NAME, new OctetString("agent"));
            byte[] m = p.encode(info);

            // Encoded with the session's own info, so its MAC and time pass the checks and the
            // value decodes.
            SnmpPDU r = s.decodeMessage(m, m.length);
            assertEquals(1, r.varBindListSize());
            assertEquals(new OctetString("agent"), r.firstVarBind().get_value());

            // a PDU built on a varbind list carries that list
            SnmpV3PDU q = new SnmpV3PDU(p.varBindList());
            q.operation = SnmpPDU.RESPONSE;
            byte[] qm = q.encode(info);
            assertEquals(new OctetString("agent"), s.decodeMessage(qm, qm.length).firstVarBind().get_value());

            byte[] forged = m.clone();
            forged[forged.length - 1] ^= 1; // the last letter of the value
            assertThrows(SnmpDecodeException.class, () -> s.decodeMessage(forged, forged.length));

            // Moves the local engine time 10 past the time window, so the unchanged message must
            // now be refused as stale.
            info.localTimers = new SnmpV3Timers(info.localTimers.getEngineBoots(),
                    info.localTimers.getEngineTime() + SnmpV3Timers.TIME_WINDOW + 10);
            assertThrows(SnmpDecodeException.class, () -> s.decodeMessage(m, m.length));
        } finally {
            s.close();
        }
    }
}
