/*
 * Lets a remote listener subscribe with a filter, replace that filter with another, and
 * unsubscribe, each call passing the listener together with a filter.
 */
package ibm.nways.jdm.snmp;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote calls of a notification receiver.
 */
public interface NotificationInterface extends Remote {

    void subscribe(NotificationListener l, NotificationFilter f) throws RemoteException;

    void changeFilter(NotificationListener l, NotificationFilter oldf, NotificationFilter newf)
        throws RemoteException;

    void unsubscribe(NotificationListener l, NotificationFilter f) throws RemoteException;
}
