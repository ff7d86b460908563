package ibm.nways.jdm.snmp;

/**
 * Settings and workers shared by every SNMPv1 and SNMPv2c session.
 */
public class SnmpV1API {

    /**
     * When true, the text of a PDU shows its community string or security parameters.
     */
    public static boolean exposeSecurityInfo = false;

    /** runs the one-shot pollers added to sessions */
    static SnmpThreadPool oneShotThreadPool = new SnmpThreadPool("SnmpOneShotPoller");
}
