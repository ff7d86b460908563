package ibm.nways.jdm.snmp;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Gets the notifications its filter accepts.
 */
public interface NotificationListener extends Remote {

    void handle(SnmpMetaPDU pdu) throws RemoteException;
}
