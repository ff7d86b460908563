/*
 * Exposes SNMP access as a service: start fetches the polling-parameters client and spawns a
 * thread that registers the service under its name on the shared registry port. makeSession opens
 * a session through SnmpSessionFactory, fills in community names from the host's polling
 * parameters, and turns socket or unknown-host failures into a RemoteSession that carries a
 * localized error message. The session id inside RemoteSession is then used by get, getNext, set,
 * add, remove and closeSession to look up the live SnmpSession. Requests go through send, which
 * fills failed varbinds with special error values. start must run before any makeSession, because
 * the polling-parameters client is only assigned there.
 */
package ibm.nways.jdm.snmp;

import com.syrerio.netview.pollingparameters.PollingParameters;
import com.syrerio.netview.pollingparameters.client.PollingParametersClient;
import com.syrerio.netview.snmp.server.SnmpServer;

import ibm.nways.jdm.Service;
import ibm.nways.jdm.SystemComponent;
import ibm.nways.jdm.common.SingleInstanceFactory;
import ibm.nways.jdm.common.SpecialValue;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Vector;

import org.apache.log4j.Category;

public class SnmpService extends SystemComponent implements Runnable, Service, SnmpInterface {

   static final Category log = Category.getInstance( SnmpService.class.getName() );
   /**
    * Shared by every instance; it stays null until start runs, so makeSession before start fails
    * on the lookup.
    */
   private static PollingParametersClient nvPollingParameters;
   /**
    * Static, so the int constructor and the -port option overwrite the port for every instance,
    * not just one.
    */
   private static int registryPort = 2099;
   
   public SnmpService() throws RemoteException {
      super();
   }

   /**
    * Only changes the shared static port, which run later passes to register.
    */
   public SnmpService(int port) throws RemoteException {
      registryPort = port;
   }
    
   public void start() {
      nvPollingParameters = SnmpServer.getPollingParametersClient();
      if (log.isDebugEnabled()) {
         log.debug( "Enter start()" );
      }
      // Registration happens on this separate thread, so start returns without waiting for it.
      Thread t = new Thread (this);
      t.setName( "SnmpServiceThread" );
      t.start();
	 if (log.isDebugEnabled()) {     
	      log.debug( "Exit start()" );
	    }
   }   
    
   public void run() {
      if (log.isDebugEnabled()) 
         log.debug( "Enter run()" );
      // Registers under the fixed name from getName on the port held at the time the thread runs.
      register( getName(), registryPort, 2 );
      if (log.isDebugEnabled()) 
         log.debug( "Exit run()" );
   }   
   
   public void shutdown() {
      if (log.isDebugEnabled())
	   log.debug( "Enter shutdown()" );
      super.shutdown();
	if (log.isDebugEnabled())
	   log.debug( "Exit shutdown()" );
   }

   public String getName() {
	  return "SnmpService";
   }

   /**
    * Passes version 1 to the full form.
    */
   public RemoteSession makeSession( String hostname, int port, String read, String write ) throws SnmpSocketException, Exception, SnmpUnknownHostException {
	    
      return makeSession( hostname, port, read, write, 1); 
   }
	
   public RemoteSession makeSession( String hostname, int port, String read, String write, int version )
        throws SnmpSocketException, Exception, SnmpUnknownHostException {

      RemoteSession session;
      if (log.isDebugEnabled()) {
         log.debug( "Enter makeSession long readCommName="+read+" write="+write );
      }
      // Community names the caller gave are kept and only null ones are filled from the host's
      // polling parameters. With no parameters for the host, null names go through to the factory
      // unchanged.
      PollingParameters p = nvPollingParameters.getParameters( hostname, " " );
      if ( p != null ) {
         if ( read == null ) {
              read = p.getReadCommName();
         }
         if ( write == null ) {
             write = p.getWriteCommName();
         }
      }
      if (log.isDebugEnabled()) {
		 log.debug( "in make Session (long) using (read/write):"+read+":"+write );
      }
      String id = null;
      try {
         // The returned id is the only link between this RemoteSession and the live SnmpSession
         // that later calls look up.
         id = SnmpSessionFactory.makeSession( hostname, port, read, write, null, true, version );
         if (log.isDebugEnabled()) {
            log.debug( "Enter makeSession (long) hostname="+hostname+" id="+id );
         }
         // Stores the names and version actually used, including any filled in from polling
         // parameters.
         session = new RemoteSession( id );
         session.setCommunityNames( read, write );
         session.setVersion( version );
      } 
      catch( SnmpSocketException e) {
         // The error session is built without an id. Only socket and unknown-host failures are
         // turned into an error message; any other exception propagates to the caller.
         session = new RemoteSession();
         session.setErrorMsg( RemoteSessionResourceBundle.getLocalizedString( "ibm.nways.jdm.socket_error" ) );
         log.warn( "Caught socket Exception contining :"+e );
      }
      catch( SnmpUnknownHostException e) {
         session = new RemoteSession();
         session.setErrorMsg( RemoteSessionResourceBundle.getLocalizedString( "ibm.nways.jdm.unknown_host" ) );
         log.warn( "Caught unknown host exception :"+e );
      }
    
      return session;
   }

   /**
    * Short form: port -1 and no version argument. Community names come wholly from polling
    * parameters, or null when the host has none.
    */
   public RemoteSession makeSession( String hostname ) throws SnmpSocketException, Exception, SnmpUnknownHostException{
      String id;
      if (log.isDebugEnabled()) {
         log.debug( "Enter makeSession (short) hostname="+hostname );
      }
      RemoteSession session;
      PollingParameters p=nvPollingParameters.getParameters( hostname, "" );
      try {
         if ( p != null ) {
            id = SnmpSessionFactory.makeSession( hostname, -1, p.getReadCommName(), p.getWriteCommName(), null, true );
            if (log.isDebugEnabled()) {
               log.debug( "Using communityNames (r/w):"+p.getReadCommName()+":"+p.getWriteCommName() );
            }
         }
         else {
            if (log.isDebugEnabled()) {
               log.debug( "Using default comm names" );
            }
            id = SnmpSessionFactory.makeSession( hostname, -1, null, null, null, true );
         }
         if (log.isDebugEnabled()) {
            log.debug( "id ="+id );
            log.debug( "Exit makeSession(short)" );
         }
         session = new RemoteSession( id );
         // without polling parameters the session keeps the default community names
         if ( p != null ) {
            session.setCommunityNames( p.getReadCommName(), p.getWriteCommName() ); 
         }
      } 
      catch( SnmpSocketException e) {
         session = new RemoteSession();
         session.setErrorMsg( RemoteSessionResourceBundle.getLocalizedString( "ibm.nways.jdm.socket_error" ) );
         log.warn( "Caught socket Exception contining.:"+e );
      }
      catch( SnmpUnknownHostException e) {
         session = new RemoteSession();
         session.setErrorMsg( RemoteSessionResourceBundle.getLocalizedString( "ibm.nways.jdm.unknown_host" ) );
         log.warn( "Caught unknown host exception :"+e );
      } 
      return session;
   }


   public void closeSession( RemoteSession s ) {
      // s must be non-null; the id is handed straight to the factory.
      SnmpSessionFactory.closeSession( s.getId() );
   }
    
   public Vector get( RemoteSession session, Vector varBinds ) {
      return send( session, SnmpPDU.GET, varBinds );
   }

   public Vector getNext( RemoteSession session, Vector varBinds ) {
      return send( session, SnmpPDU.GETNEXT, varBinds );
   }
   
   public Vector set( RemoteSession session, Vector varBinds ) {
      return send( session, SnmpPDU.SET, varBinds );
   }
   
   public void add( RemoteSession session, AbstractSnmpPoller poller, Object c ) throws Exception
   {
	  SnmpSession s;
	  // If the id no longer resolves to a live session, the poller is silently not added.
	  if ((s = SnmpSessionFactory.getSession( session.getId() )) != null) {
         s.add( poller, c );
	  }
   }

   
   public void add( RemoteSession session, AbstractSnmpPoller pollers[], Object c ) throws Exception
   {
  
	SnmpSession s;
	if ((s = SnmpSessionFactory.getSession( session.getId() )) != null) {      
        s.add( pollers, c );
	}
   }


   /**
    * Like add, this does nothing when the session is gone.
    */
   public void remove( RemoteSession session, AbstractSnmpPoller poller ) throws Exception {
      SnmpSession s;
      if ((s = SnmpSessionFactory.getSession( session.getId() )) != null)
         s.remove( poller );
   }
   
   public void remove( RemoteSession session, AbstractSnmpPoller pollers[] ) throws Exception {
      SnmpSession s;
      if ((s = SnmpSessionFactory.getSession( session.getId() )) != null) {        
         s.remove( pollers );
      }
   }     

   /**
    * Runs one request on the given session and always returns one varbind per requested varbind,
    * with an error value standing in wherever no real result came back.
    */
   private Vector send ( RemoteSession session, int msgType, Vector varBinds ) {

      Vector results = null;
      SnmpSession s;
      SnmpPDU pdu = null;
      // A null lookup skips sending entirely, which later leads to SessionClosed values.
      if ((s = SnmpSessionFactory.getSession(session.getId())) != null) {
         SnmpPDU request = s.makePDU();
         request.operation = msgType;
         // The caller's varBinds vector becomes the request's varbind list.
         request.set_vblist( varBinds );
         if (log.isDebugEnabled()) {
            log.debug( "sending pdu:\n"+request );
         }
         pdu = s.send( request );
         if (log.isDebugEnabled()) {
            log.debug( "results pdu=\n"+pdu );
         }
         if (pdu != null) {
            results = pdu.get_vblist();
            if ( log.isDebugEnabled() ) {
               log.debug( "result errorStatus ="+pdu.errorStatus );
            }
            // A nonzero errorStatus marks just one varbind as NotSupported. errorIndex is 1-based
            // and 0 is treated as 1. For example, with four varbinds and errorIndex 3, element 2
            // (the third) gets NotSupported and the other three keep the values the agent
            // returned.
            if (pdu.errorStatus != 0) {
               if ((pdu instanceof SnmpV3PDU) || (pdu instanceof SnmpV2PDU)) { 
                  if ((results != null) && (results.size() != 0)) {
                     try {
                        if (pdu.errorIndex == 0)
                           pdu.errorIndex = 1;
                        // An errorIndex past the end of the list throws here; the error is caught
                        // and logged, and the results are returned unmarked.
                        SnmpVarBind vb =(SnmpVarBind)results.elementAt(pdu.errorIndex -1); 
                        vb.set_value((Serializable)SingleInstanceFactory.getInstance( "ibm.nways.jdm.common.NotSupported"));
                     }
                     catch (Exception e) {
                        log.error( "SnmpService: Error encountered setting error status in result "+e, e );
                     }
                  }
               }
               else {
                  // Non-v2/v3 responses get the same one-varbind marking.
                  if ((results != null) && (results.size() != 0)) {
                     try {
                        if (pdu.errorIndex == 0)
                           pdu.errorIndex = 1;
                        SnmpVarBind vb =(SnmpVarBind)results.elementAt(pdu.errorIndex - 1); 
                        vb.set_value((Serializable)SingleInstanceFactory.getInstance( "ibm.nways.jdm.common.NotSupported"));
                     }
                     catch (Exception e) {
                        log.error( "SnmpService: Error encountered setting error status in result "+e, e );
                     }
                  }
               }
            }
         }
      }
      else {
         log.error( "Session doesn't exist send result=null" );
  
      }
      // With no usable results, every requested varbind gets one shared error value. No session
      // gives SessionClosed, and no response gives SendError. A SESSIONWHACKED status gives
      // SessionClosed, TIMEOUT gives Timeout, and any other status gives SendError. For example, a
      // timed-out GET of two varbinds returns two varbinds whose value is Timeout.
      if ( results == null || results.size() == 0 ) {
         SpecialValue errorValue;
         if ( s == null ) {
            errorValue =  (SpecialValue)SingleInstanceFactory.getInstance( "ibm.nways.jdm.common.SessionClosed" );
         }
         else {
            if ( pdu == null ) {
               errorValue =  (SpecialValue)SingleInstanceFactory.getInstance( "ibm.nways.jdm.common.SendError" );
            }
            else if ( pdu.errorStatus == SnmpPDU.SESSIONWHACKED ) {
               errorValue = (SpecialValue)SingleInstanceFactory.getInstance( "ibm.nways.jdm.common.SessionClosed" );
            }
            else if ( pdu.errorStatus == SnmpPDU.TIMEOUT ) {
               errorValue =  (SpecialValue)SingleInstanceFactory.getInstance( "ibm.nways.jdm.common.Timeout" );
            }
            else {
               errorValue =  (SpecialValue)SingleInstanceFactory.getInstance( "ibm.nways.jdm.common.SendError" );
            }
         }
         // Vector.clone copies only the list, so the varbind objects in the caller's varBinds
         // vector get the error value too.
         results = (Vector)varBinds.clone();
         int vbCount = results.size();
         for (int i=0; i< vbCount; i++) {
               SnmpVarBind vb =(SnmpVarBind)results.elementAt(i);
               vb.set_value( errorValue );
         }
      }
      // This is either the response's own varbind list, possibly with one entry marked, or the
      // filled copy of the request list.
      return results;
   } 

   /**
    * manages the Snmp service
    *
    * Usage: java ibm.nways.jdm.snmp.SnmpService [<options>]
    *
    * Options:
    *   -help    - show this list
    *   -port    - port at which the SNMP server will be registered
    */
   public static void main(String[] args) {
      // Options are scanned left to right. -port consumes the following argument, so a missing or
      // non-numeric value throws before the service starts.
      for (int i=0; i<args.length; i++) {
         if (args[i].equals("-help") || args[i].equals("-h")) {
            System.out.println("Usage:");
            System.out.println("    java ibm.nways.jdm.snmp.SnmpService [ <options> ... ]");
            System.out.println("Options:");
            System.out.println("   -help    - show this list");
            System.out.println("   -port    - port at which the SNMP server will be registered");
            // Exits right after printing, without starting the service.
            System.exit(0);
         } else if (args[i].equals("-port")) {
            registryPort = Integer.parseInt(args[++i]);
         }
      }
      try {
         // The no-argument constructor is used, so any port parsed above is already in the static
         // field that run reads.
         new SnmpService().start();
      }
      catch (Exception e) {
         System.out.println("Error starting SnmpService");
         e.printStackTrace();
      }
   }
}
