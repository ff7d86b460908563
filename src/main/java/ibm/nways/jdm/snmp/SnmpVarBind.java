package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.Counter;
import ibm.nways.jdm.common.Counter64;
import ibm.nways.jdm.common.Gauge;
import ibm.nways.jdm.common.IPAddress;
import ibm.nways.jdm.common.OID;
import ibm.nways.jdm.common.OctetString;
import ibm.nways.jdm.common.Opaque;
import ibm.nways.jdm.common.TimeTicks;

import java.io.Serializable;

/**
 * A variable binding: an object identifier and its value. It keeps the content lengths of the
 * OID and of the value as the PDU encoders write them, so a PDU can be sized before it is
 * encoded.
 */
public class SnmpVarBind implements Serializable {

    protected OID oid;
    protected Serializable variable;
    /** content bytes of the OID, without its tag and length field */
    protected int oidBERlength;
    /** content bytes of the value, without its tag and length field */
    protected int varBERlength;

    /**
     * A binding whose value is NULL, as get requests carry it.
     */
    public SnmpVarBind(OID oid) {
        this(oid, SnmpMetaPDU.nullInstance);
    }

    public SnmpVarBind(OID oid, Serializable value) {
        this.oid = oid;
        oidBERlength = oid.getBERlength();
        set_value(value);
    }

    /**
     * Copies the binding; the OID is copied, the value is shared.
     */
    public SnmpVarBind(SnmpVarBind vb) {
        oid = new OID(vb.oid);
        variable = vb.variable;
        oidBERlength = vb.oidBERlength;
        varBERlength = vb.varBERlength;
    }

    public OID get_oid() {
        return oid;
    }

    public Serializable get_value() {
        return variable;
    }

    public void set_value(Serializable value) {
        variable = value;
        varBERlength = valueLength(value);
    }

    /**
     * Returns the content length of the OID.
     */
    public int getOIDlength() {
        return oidBERlength;
    }

    /**
     * Returns the content length of the binding's SEQUENCE: the OID and the value, each with its
     * tag and length field.
     */
    public int getBERlength() {
        return 1 + SnmpBERlength.size(oidBERlength) + oidBERlength
            + 1 + SnmpBERlength.size(varBERlength) + varBERlength;
    }

    /**
     * Returns the number of bytes an unsigned value (Counter, Gauge, TimeTicks) takes as a BER
     * INTEGER: the fewest bytes whose top bit stays clear, or 9 (a zero byte and eight value
     * bytes) when the long itself is negative.
     */
    public static int getLongLength(long value) {
        if (value < 0) {
            return 9;
        }
        int length = 1;
        while (length < 8 && value >= (1L << (8 * length - 1))) {
            length++;
        }
        return length;
    }

    /**
     * Content length of a value as SnmpMetaPDU.encode_snmp_var writes it. NULL and the v2
     * exception values have none.
     */
    private static int valueLength(Serializable value) {
        if (value instanceof Integer) {
            return SnmpMetaPDU.intLength(((Integer) value).intValue());
        } else if (value instanceof OctetString) {
            return ((OctetString) value).value.length;
        } else if (value instanceof OID) {
            return ((OID) value).getBERlength();
        } else if (value instanceof Counter) {
            return getLongLength(((Counter) value).value);
        } else if (value instanceof Gauge) {
            return getLongLength(((Gauge) value).value);
        } else if (value instanceof TimeTicks) {
            return getLongLength(((TimeTicks) value).value);
        } else if (value instanceof Counter64) {
            return ((Counter64) value).byteValue().length;
        } else if (value instanceof IPAddress) {
            return 4;
        } else if (value instanceof Opaque) {
            return ((Opaque) value).value.length;
        }
        return 0;
    }

    /**
     * Bindings are equal when their OIDs and values are.
     */
    public boolean equals(SnmpVarBind vb) {
        return vb != null && oid.equals(vb.oid)
            && (variable == null ? vb.variable == null : variable.equals(vb.variable));
    }

    public String toString() {
        return oid + " = " + variable;
    }
}
