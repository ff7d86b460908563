package ibm.nways.jdm.snmp;

/**
 * The security information a session encodes its messages with.
 */
public abstract class SessionInfo implements Cloneable {

    /**
     * SNMP version of the session: 1 = SNMPv1, 2 = SNMPv2c, 3 = SNMPv3.
     */
    public int version;

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
