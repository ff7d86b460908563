package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.Hex;
import ibm.nways.jdm.common.IPAddress;

import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.Date;

/**
* A simple implementation of a trap reciever object.  <P>
*
* This object receive the raw traps from the Agent(s) via a UDP socket
* and passes them on to every registered listener whose filter
* accepts them.  <P>
*
* This is an asynchronous reciever - that will recieve messages
* asynchronously (i.e., when the agent gets around to it) and distribute
* them to the registered listeners.<P>
*
* For more details about registering for notifications - and managing
* these notifications - refer to the javadoc for the notification objects.
*
* @see NotificationListener
* @see NotificationFilter
*/
public class SnmpNotificationReceiver extends TrapReceiver implements
NotificationInterface {


    /**
  * Create a new notification receiver on the default port.
  */

    public SnmpNotificationReceiver() throws SocketException,RemoteException {
        // Relies on the superclass defaults for port and receive buffer.
        super();
    }


    /**
  * Create a new notification receiver on the given port.
  *
  * @param p Port number.
  */

    public SnmpNotificationReceiver(int p) throws SocketException,
    RemoteException {
        // Same superclass constructor as the sized variant, so 2099 is passed as the receive
        // buffer size.
        super(p,2099);
    }


    /**
  * Create a new notification receiver on the given port.
  *
  * @param p Port number.
  * @param trapbufsize Size of the receive buffer.
  */

    public SnmpNotificationReceiver(int p,int trapbufsize) throws
    SocketException,RemoteException {
        super(p,trapbufsize);
    }


    /**
  * Start handling notifications.
  *
  * @param l Listener to recieve notifications.
  * @param f Filter to filter out what notifications your interested in.
  */


    public synchronized void subscribe(NotificationListener l,
                                       NotificationFilter f) throws RemoteException {
        // A null filter makes the entry its own filter, which accepts every PDU. The same listener
        // and filter may be added more than once, and each entry gets its own delivery.
        SingleListener sl = new SingleListener(l,f);
        listeners.addElement(sl);
    }


    /**
  * Change the filter associated with this listener.
  *
  * @param l Current listener to associate filter with.
  * @param oldf Old filter associated with listener.
  * @param newf New filter to associate with listener.
  */


    public synchronized void changeFilter(NotificationListener l,
                                          NotificationFilter oldf,
                                          NotificationFilter newf) {
        // Only the first entry matching both the listener and the old filter is changed. A null
        // listener is ignored. A null filter, old or new, is the accept-all filter subscribe makes.
        if (l != null) {
            int i,sz = listeners.size();
            SingleListener sl;
            for (i=0;i<sz;i++) {
                sl = (SingleListener)listeners.elementAt(i);
                if (l.equals(sl.listener) && (oldf == null ? sl.filter == sl : oldf.equals(sl.filter))) {
                    sl.filter = newf != null ? newf : sl;
                    return;
                }
            }
        }
    }


    /**
  * Stop handling notifications.
  *
  * @param l Listener currently handling notifications.
  * @param f Filter currently used to filter notifications.
  */


    public synchronized void unsubscribe(NotificationListener l,
                                         NotificationFilter f) {
        // Removes only the first matching entry, so duplicates from repeated subscribe calls need
        // one call each.
        if (l != null) {
            int i,sz = listeners.size();
            SingleListener sl;
            for (i=0;i<sz;i++) {
                sl = (SingleListener)listeners.elementAt(i);
                if (l.equals(sl.listener) && (f == null ? sl.filter == sl : f.equals(sl.filter))) {
                    listeners.removeElementAt(i);
                    break;
                }
            }
        }
    }


    /**
  * Primary function to keep listening (via the superclass)
  * and call the various notification listeners registered.
  */


    public void run() {
        SnmpMetaPDU trap = null;

        int i, sz;
        SingleListener sl;
        PrintStream ps;

        Thread.currentThread().setName("SnmpNotificationReceiver");


        while (true) {
            DatagramPacket trapPacket = new DatagramPacket(buffer,
                                        buffer.length);

            try {
                sock.receive(trapPacket);
            }

            catch (IOException e) {
                System.out.println("Receive failed - error : " +
                                   e.toString());
                return;
            }

            // A one-byte datagram from this machine is the stop signal: the socket is closed and
            // this thread ends.
            if (trapPacket.getLength() == 1 && SnmpSocket.isLocalAddress(trapPacket.getAddress())) {
                sock.close();
                return;
            }

            byte[] raw = trapPacket.getData();
            trap = null;

            try {
                // Index 1 skips the outer SEQUENCE tag. Adding the size of its length field lands
                // on the version's INTEGER tag.
                int bytesRead = 1;
                bytesRead += SnmpBERlength.size(raw,bytesRead);
                // skip the version's INTEGER tag and length bytes
                // to reach the version value
                bytesRead += 2;

                // Version values: 0 is SNMPv1 and 1 is SNMPv2c. 3 is SNMPv3, which is only
                // reported, not decoded.
                if (raw[bytesRead] == 1) // Snmp Trap V2
                    trap = new SnmpV2PDU(raw);
                else if (raw[bytesRead] == 0) // Snmp Trap V1
                    trap = new SnmpTrap(raw);
                else if (raw[bytesRead] == 0x03)
                    System.out.println(" NOT decoding V3 Trap/Inform ");

            } catch (Exception e) {
                System.out.println("Error in decoding message" + Hex.toString(raw));
            }
            if (trap == null)
                continue;

            ps = SnmpAPI.getTraceFile();
            if (ps != null) {
                Date d = new Date();
                ps.println("==> Received Trap/Inform  at " + d +
                           trap);
            }

            // Only v1 traps get the datagram's source address, with port 0. Other PDUs keep no
            // sender.
            if (trap instanceof SnmpTrap) {
                ((SnmpTrap)trap).senderAddr=new IPAddress(trapPacket.
                        getAddress().getAddress(),0);
            } else {
                System.out.println(" Thowing away the source for a trap");
            }

            // Delivery holds the lock that subscribe, changeFilter and unsubscribe take, so the list
            // does not change under the loop.
            synchronized (this) {
                sz = listeners.size();

                for (i=0;i<sz;i++) {
                    try {
                        sl = (SingleListener)listeners.elementAt(i);
                        if (sl.filter.filter(trap))
                            sl.listener.handle(trap);
                    }

                    catch (ConnectException e) {
                        System.out.println("listener died.");
                        // Removing shifts later entries down, so i and sz step back to avoid skipping
                        // the next listener.
                        listeners.removeElementAt(i);
                        i--;
                        sz--;
                    }

                    catch (Exception e) {
                        System.out.println("error in handling listener:" +
                                           e.toString());
                    }

                }
            }
        }
    }


    // class - SingleListener


    class SingleListener implements NotificationFilter {
        protected NotificationListener listener;
        protected NotificationFilter filter;

        /**
         * A null filter is replaced by this object, whose filter method accepts all PDUs, so
         * delivery never has to test for null.
         */
        protected SingleListener(NotificationListener l,NotificationFilter f) {
            listener = l;
            if (f != null) {
                filter = f;
            } else {
                filter = this;
            }
        }


        public boolean filter(SnmpMetaPDU pdu) {
            return true;
        }

    }


}
