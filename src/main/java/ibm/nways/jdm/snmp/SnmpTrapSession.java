package ibm.nways.jdm.snmp;

import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Date;

/**
 * A destination for traps. Sending goes through the static SnmpAPI.trapSocket, not a socket owned
 * by the session.
 */
public class SnmpTrapSession extends SnmpTarget {

    /**
     * Protected so that sessions are created through open, which prepares the trap socket first.
     */
    protected SnmpTrapSession(String ipAddress, int port) throws SnmpUnknownHostException {
 	 super(ipAddress, port);
    }

    /**
     * This method opens a trap session to the given host on port 162 (SNMP_TRAP port).
     *
     * @exception SnmpSocketException if the SnmpAPI or its trap socket is not available
     * @return the new trap session
     */
    public static SnmpTrapSession open(String ServerAddress) throws SnmpUnknownHostException, SnmpSocketException  {
	// 162 is the standard SNMP trap port.
	return open( ServerAddress, 162);
    }
    /**
     * This methods opens a trap session to the indicated host and port.
     *
     * @exception SnmpSocketException if the SnmpAPI or its trap socket is not available
     * @return the new trap session
     */
    public static SnmpTrapSession open(String ServerAddress, int port) throws SnmpUnknownHostException, SnmpSocketException  {

        // verify that we can use the SnmpAPI
	if (!SnmpAPI.initialized){
	    System.out.println("SnmpTrapSession.open() called with SnmpAPI.initialized=false");
	    throw new SnmpSocketException("SnmpAPI not available");
	}
	// set up the trap socket
        try {
	    // Runs on every open. Any failure is rethrown as SnmpSocketException with only its
	    // message.
	    SnmpAPI.initializeTraps();
        } catch (Exception e) {
	    throw new SnmpSocketException(e.getMessage());
        }

        // return a new session, host specifies the destination
	return new SnmpTrapSession(ServerAddress, port);
    }

    /**
     * This method releases the trap socket of the SnmpAPI
     */
    public void close() {
	// Acts on the static trap socket in SnmpAPI, not on this session alone.
	SnmpAPI.terminateTraps();
    }


    /**
     * Namely sets the port number to send the Server the info.
     */
    public void changeRemotePort(int newPort) {
	// Affects only send(SnmpTrap). The three-argument send uses its own port parameter, which
	// shadows this field.
	port=newPort;
    }

    /**
     * This method sends the trap to the given host and port.
     *
     * @exception SnmpUnknownHostException if the host cannot be resolved
     * @exception IOException if sending fails or traps are not available
     */
    public void send(SnmpTrap trap, String address, int port) throws 
    SnmpUnknownHostException, IOException {
	// The trace is written before the socket check, so a trap is logged even when sending then
	// fails.
	PrintStream trace = SnmpAPI.getTraceFile();
       	if (trace != null) {
            trace.println("==> Sending Trap at "+new java.util.Date()+"\n"+trap.toString());
	}
        if ( SnmpAPI.trapSocket == null ) {
	    throw (new SnmpSocketException("SnmpAPI traps not available"));
	} else {
 
	    InetAddress ipAddress;
	    try
	    {
		// Every resolution failure becomes SnmpUnknownHostException without the original cause.
		ipAddress=InetAddress.getByName(address);
	    }
	    catch (Exception ex)
	    {
		throw new SnmpUnknownHostException();
	    }

	    // encode does not read its argument.
	    byte b[] = trap.encode(null);
	    DatagramPacket trapPacket = new DatagramPacket(b,b.length,ipAddress,port);
	    (SnmpAPI.trapSocket).send(trapPacket);
        } 
    }


    /**
     * This method sends the trap to the given host on port 162.
     *
     * @exception SnmpUnknownHostException if the host cannot be resolved
     * @exception IOException if sending fails or traps are not available
     */
    public void send(SnmpTrap trap, String address) throws SnmpUnknownHostException, 
    IOException {

	send(trap,address,162); 

    }


    /**
     * This method sends the trap to the destination and port of this session.
     *
     * @exception IOException if sending fails or traps are not available
     */
    public void send(SnmpTrap trap) throws IOException {
	PrintStream trace = SnmpAPI.getTraceFile();
       	if (trace != null) {
            trace.println("==> Sending Trap at "+new java.util.Date()+"\n"+trap.toString());
	}
        if ( SnmpAPI.trapSocket == null ) {
	    throw (new SnmpSocketException("SnmpAPI traps not available"));
	} else {

	    byte b[] = trap.encode(null);
	    // Uses the session's destination and the current port field, which changeRemotePort can
	    // alter.
	    DatagramPacket trapPacket = new DatagramPacket(b,b.length,destination,port);
	    (SnmpAPI.trapSocket).send(trapPacket);
        }
 
    }


} // end of the Class
