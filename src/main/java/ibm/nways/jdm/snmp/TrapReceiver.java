package ibm.nways.jdm.snmp;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

/**
 * An exported RMI object that receives notifications on a UDP port. The receive loop, run() of the
 * subclass, starts on its own thread as soon as the receiver is built.
 */
public abstract class TrapReceiver extends UnicastRemoteObject implements Runnable {

    protected DatagramSocket sock;
    protected byte[] buffer;
    protected Vector listeners = new Vector();

    /**
     * Receives on the SNMP trap port 162.
     */
    public TrapReceiver() throws SocketException, RemoteException {
        this(162, 32768);
    }

    public TrapReceiver(int port, int bufsize) throws SocketException, RemoteException {
        sock = new DatagramSocket(port);
        buffer = new byte[bufsize];
        new Thread(this).start();
    }
}
