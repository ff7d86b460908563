package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.OctetString;

/**
 * USM security information of an SNMPv3 session: the security level, the agent's engine
 * (which is also the context engine), the security parameters sent with each message and the
 * engines that authenticate and encrypt.
 */
public class V3SessionInfo extends SessionInfo {

    /** 1 = authentication, 2 = privacy. */
    byte msgFlags;
    int msgSecurityModel = 3; // USM
    OctetString engineID;
    OctetString contextName = new OctetString(new byte[0]);
    SnmpV3SecParams securityData;
    SnmpV3Auth authEngine;
    SnmpV3Priv privEngine;
    /** The agent's clock as the session last learnt it. */
    SnmpV3Timers localTimers = new SnmpV3Timers(0, 0);

    /**
     * An authenticated user at the agent's engine, with DES privacy when <code>privEngine</code>
     * is not null.
     */
    V3SessionInfo(User user, byte[] engineId, SnmpV3Auth authEngine, SnmpV3Priv privEngine) {
        version = 3;
        msgFlags = (byte) (privEngine == null ? 1 : 3);
        engineID = new OctetString(engineId);
        securityData = new SnmpV3SecParams(user, engineId, localTimers, true);
        this.authEngine = authEngine;
        this.privEngine = privEngine;
    }

    boolean encryptionRequired() {
        return (msgFlags & 2) != 0;
    }
}
