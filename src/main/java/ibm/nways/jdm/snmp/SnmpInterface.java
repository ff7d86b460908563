/*
 * Sessions are opened for a host, optionally with port, communities and version, then named by
 * their RemoteSession in get, get-next and set requests over Vectors of bindings and in adding or
 * removing pollers, and finally closed.
 */
package ibm.nways.jdm.snmp;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * The remote calls of the SnmpService: sessions are known to the client by a RemoteSession, and
 * requests carry a Vector of SnmpVarBinds.
 */
public interface SnmpInterface extends Remote {

    RemoteSession makeSession(String hostname, int port, String read, String write) throws Exception;

    RemoteSession makeSession(String hostname, int port, String read, String write, int version)
        throws Exception;

    RemoteSession makeSession(String hostname) throws Exception;

    void closeSession(RemoteSession s) throws RemoteException;

    /**
     * These request calls declare only RemoteException, while session opening and the poller calls
     * declare Exception.
     */
    Vector get(RemoteSession session, Vector varBinds) throws RemoteException;

    Vector getNext(RemoteSession session, Vector varBinds) throws RemoteException;

    Vector set(RemoteSession session, Vector varBinds) throws RemoteException;

    void add(RemoteSession session, AbstractSnmpPoller poller, Object c) throws Exception;

    void add(RemoteSession session, AbstractSnmpPoller pollers[], Object c) throws Exception;

    void remove(RemoteSession session, AbstractSnmpPoller poller) throws Exception;

    void remove(RemoteSession session, AbstractSnmpPoller pollers[]) throws Exception;
}
