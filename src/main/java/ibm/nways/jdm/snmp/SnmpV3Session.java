package ibm.nways.jdm.snmp;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An SNMPv3 session to an agent for a USM user (RFC 3414). Its messages are authenticated
 * (HMAC-MD5-96 or HMAC-SHA-96) and, for a user with a privacy password, DES encrypted. Each
 * message is encoded anew, with the current engine time and its own MAC, so the session cannot
 * replay pre-encoded packets.
 *
 * <p>The first request may come back as a REPORT (notInTimeWindow) when the agent's engine
 * boots and time are not yet known; it sets them, and the next request is answered.
 */
public class SnmpV3Session extends SnmpSession {

    protected SnmpV3Session(String addr, V3SessionInfo info, int soRetries, int soTimeout,
            int soRemotePort, SnmpSocket sock) {
        super(addr, "", "", soRetries, soTimeout, soRemotePort, sock);
        canReplayMessages = false;
        securityInfo = info;
    }

    /**
     * Opens a session to the agent at <code>addr</code> for a user.
     *
     * @param authProtocol 1 = MD5, 2 = SHA
     * @param privPassword the DES privacy password, or null for authentication only
     * @param engineId the agent's snmpEngineID
     */
    public static SnmpV3Session open(String addr, String userName, int authProtocol,
            String authPassword, String privPassword, byte[] engineId,
            int soRetries, int soTimeout, int soRemotePort)
            throws SnmpUnknownHostException, SnmpSocketException {
        validateInfo(addr);
        String newAddr = null;
        try {
            newAddr = InetAddress.getByName(addr).getHostAddress();
        } catch (UnknownHostException unkHost) {
            log.warn("open() Bad host/ip address. Caught:" + unkHost);
            throw new SnmpUnknownHostException(addr);
        }
        SnmpV3Auth auth;
        try {
            auth = Usm.createAuthEngine(authProtocol);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        User user = new User(userName, authProtocol, authPassword, privPassword);
        User.addUser(user);
        V3SessionInfo info = new V3SessionInfo(user, engineId, auth,
                privPassword == null ? null : new SnmpV3DesPriv());
        return new SnmpV3Session(newAddr, info, soRetries, soTimeout, soRemotePort,
                SnmpSocket.getSocket(newAddr));
    }

    public SnmpPDU makePDU() {
        return new SnmpV3PDU();
    }

    /** A copy of an SnmpV3PDU, as a new message with its own message id. */
    public SnmpPDU makePDU(SnmpPDU oldPDU) {
        SnmpV3PDU pdu = new SnmpV3PDU((SnmpV3PDU) oldPDU);
        pdu.msgID = 0;
        return pdu;
    }

    public SnmpPDU decodeMessage(byte[] data, int len) throws SnmpDecodeException {
        return new SnmpV3PDU(data, len, this);
    }
}
