/*
 * Checks SnmpPDU encoding and decoding without a network. A SET carrying one varbind of each value
 * type must decode back to equal values, and a v1 GET must encode to a fixed byte string. A GET
 * and a trap each cut short by five bytes must be refused with SnmpDecodeException. Each test sets
 * requestId and operation, adds varbinds, encodes with a community-string session info and decodes
 * through the byte-array constructors.
 */
package ibm.nways.jdm.snmp;

import static org.junit.Assert.*;

import ibm.nways.jdm.common.*;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

public class SnmpPDUCodecTest {

    @Test
    public void setWithEveryValueTypeDecodesBackToEqualValues() throws Exception {
        SnmpPDU p = new SnmpPDU();
        p.requestId = 4711;
        p.operation = SnmpPDU.SET;
        // The values sit at the edges of their encodings: -129 needs two content bytes, the OID
        // has sub-identifiers above 127 up to 2^32-1, Counter holds 2^32-1, Gauge 128 has its high
        // bit set, Counter64 holds 2^64-1 and the Opaque ends in 0xff.
        Serializable[] values = {
            new Integer(-129), new OctetString("location"), new OID("1.3.6.1.4.1.2.6.200000.4294967295"),
            new Counter(4294967295L), new Gauge(128), new TimeTicks(123456), new IPAddress("192.0.2.17"),
            new Counter64(new BigInteger("18446744073709551615")), new Opaque(new byte[] {1, 2, (byte) 0xff})};
        // Varbind i gets the OID 1.3.6.1.2.1.1.(i+1).0, so the decode loop can rebuild each
        // expected OID from its index alone.
        for (int i = 0; i < values.length; i++)
            p.addVarBind("1.3.6.1.2.1.1." + (i + 1) + ".0", values[i]);

        byte[] enc = p.encode(new SessionInfoCommString("private", "private"));
        SnmpPDU d = new SnmpPDU(enc);

        assertEquals(SnmpPDU.SET, d.operation);
        assertEquals(4711, d.requestId);
        assertEquals(values.length, d.varBindListSize());
        for (int i = 0; i < values.length; i++) {
            assertEquals(new OID("1.3.6.1.2.1.1." + (i + 1) + ".0"), d.varBindAt(i).get_oid());
            assertEquals(values[i], d.varBindAt(i).get_value());
        }
    }

    @Test
    public void v1GetEncodesToTheBytesAnAgentExpects() throws Exception {
        SnmpPDU p = new SnmpPDU();
        // A fixed requestId makes the whole encoding deterministic, so it can be compared byte for
        // byte.
        p.requestId = 0x435cc93e;
        p.operation = SnmpPDU.GET;
        p.addVarBind("1.3.6.1.2.1.1.1.0");
        // as `snmpget -v1 -c public -d host 1.3.6.1.2.1.1.1.0` sends it
        String expected = "302902010004067075626c6963a01c0204435cc93e020100020100300e300c06082b060102010101000500";
        assertEquals(expected, Hex.toString(p.encode(new SessionInfoCommString("public", "public"))));
    }

    @Test
    public void truncatedMessagesAreRefused() throws Exception {
        SnmpPDU p = new SnmpPDU();
        p.operation = SnmpPDU.GET;
        p.addVarBind("1.3.6.1.2.1.1.1.0");
        byte[] get = p.encode(new SessionInfoCommString("public", "public"));
        // The two-argument constructor is given the shortened length, so the lengths declared in
        // the headers run past the data it may read.
        assertThrows(SnmpDecodeException.class, () -> new SnmpPDU(Arrays.copyOf(get, get.length - 5), get.length - 5));

        SnmpTrap t = new SnmpTrap();
        t.enterprise = new OID("1.3.6.1.4.1.99");
        t.agentAddr = new IPAddress("192.0.2.1");
        t.timeStamp = new TimeTicks(1);
        t.addVarBind("1.3.6.1.2.1.1.5.0", new OctetString("x"));
        byte[] trap = t.encode(null);
        assertThrows(SnmpDecodeException.class, () -> new SnmpTrap(Arrays.copyOf(trap, trap.length - 5)));
    }
}
