/*
 * Runs one UDP socket shared by every SNMP session, with a receive thread that matches each reply
 * to the request waiting for it. getSocket builds the single instance the first time, starts its
 * thread and blocks until run reports it is listening; it also makes sure a per-host table exists
 * for the target address. Each send registers a PendingResponse under its request key in that host
 * table and in allPendingRsps, schedules a timer, then transmits. run decodes the version of each
 * datagram, claims and removes the matching entry, cancels its timer and delivers the PDU. wakeUp
 * resends with a doubled timeout until retries are used up and then delivers a TIMEOUT PDU, while
 * closedSession fails a session's outstanding requests; all of this state is static and guarded by
 * the instance monitor.
 */
package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.OctetString;
import ibm.nways.jdm.common.Queue;
import ibm.nways.jdm.common.Timer;
import ibm.nways.jdm.common.TimerService;
import ibm.nways.jdm.common.Wakeable;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import org.apache.log4j.Category;

class SnmpSocket extends Thread implements Wakeable {

    final static Category log = Category.getInstance(SnmpSocket.class.getName());

    /**
     * Read once when the class loads, and used only to choose the receive timeout in the
     * constructor.
     */
    private static boolean isLinux =
        System.getProperty("os.name").equals("Linux");

    /*---- Member Variables ----*/
    private static DatagramSocket sock;
    /**
     * Set by run once the thread is listening, and reported by isReady.
     */
    private boolean started = false;
    /**
     * Gates both sends and the receive loop; cleared by closeSocket or by the stop packet.
     */
    private static boolean running;
    /**
     * Singleton handed out by getSocket; null means the next call builds a new socket and thread.
     */
    private static SnmpSocket socket = null;

    /**
     * Maps a host address string to a Hashtable of request key to PendingResponse; getSocket
     * creates the entry, and send relies on finding it.
     */
    private static Hashtable hosts = new Hashtable();

    //allPendingRsps maps each pending request id to its target host address.
    private static Hashtable allPendingRsps = new Hashtable();

    /****************************
     *	First the static methods
     ****************************/

    /*
     * Stops the receive loop and closes the shared socket.
     */
    protected static void closeSocket() {
        // running is cleared before the close so that the IOException the blocked receive then
        // throws exits run without being logged as an error.
        running = false;
        sock.close();
        // Clearing the singleton makes the next getSocket build a fresh socket and thread.
        socket=null;
        return;
    }

    /************************************
     * getSocket returns the one and only 
     * socket (for now).  This also spawns
     * the socket and waits for it to start
     ************************************/

    protected static SnmpSocket getSocket(String hostName)
        throws SnmpUnknownHostException,SnmpSocketException {

        String hostAddress = null;

        if (socket == null) {
            if(log.isDebugEnabled()){
                log.debug("Starting new socket thread");
            }
            socket =  new SnmpSocket(null);

            if(log.isDebugEnabled()){
                log.debug("Waiting on Socket");
            }

            try{ 
                // start and wait happen under the same monitor, so run's synchronized notifyAll
                // cannot run until wait has released the lock; without this the notification could
                // fire first and the caller would wait forever.
                synchronized(socket){
                    socket.start();
                    socket.wait();
                }
            }
            catch(InterruptedException ie){
                // An interrupted wait is only logged, and execution goes on to the host lookup.
                log.error("Caught exception waiting on socket thread:"+ie);
            }
        } else{
            synchronized (socket) {
                // Covers an instance created by another caller whose thread has not yet set
                // running; this caller waits for run's notifyAll.
                if (! running ) {
                    try {
                        socket.wait();
                    } catch (InterruptedException in) {
                    }
                }
            }
        }

        try {
            // Converts the name to its textual IP form, the same string form that send and
            // closedSession use as keys into hosts.
            hostAddress = InetAddress.getByName(hostName).getHostAddress();
            // The host table is created only once, so requests already pending for that address
            // are kept.
            if (hosts.get(hostAddress) == null){
                hosts.put(hostAddress, new Hashtable());
            }
        }
        catch(Exception ie){
            log.error("getSocket - caught an error getting the host address: "+ie, ie);
            throw new SnmpUnknownHostException(hostName);
        }

        return socket;

    }

    public synchronized void addUser() {
    	//no op
    	return;
    }
    
    public synchronized void removeUser() {
    	//no op
    	return;
    }

    /**
     * Always reports in use, so the shared socket never looks idle to callers.
     */
    public synchronized boolean inUse() {
    	//always in use
    	return true;
    }

    protected SnmpSocket(InetAddress inetaddr) throws SnmpSocketException {
        // Stays false until run starts listening, so encodeThePDU and both send methods refuse to
        // transmit in the meantime.
        running = false;
        try{
            // Binds to an ephemeral local port, which getLocalPort reports.
            sock = new DatagramSocket();
            if ( ! isLinux ) {
                if(log.isDebugEnabled()){
                    log.debug("Constructor: Not a Linux box so use MAX_VALUE for SOTimeout");
                }
                // Integer.MAX_VALUE milliseconds is about 24.8 days, so receive effectively
                // blocks; a timeout would arrive as InterruptedIOException, and run simply loops
                // on it.
                sock.setSoTimeout(Integer.MAX_VALUE);
            }
            else {
                if(log.isDebugEnabled()){
                    log.debug("Constructor: Linux box so use 0 for SOTimeout");
                }
                // In Java a timeout of 0 means receive blocks with no timeout.
                sock.setSoTimeout(0);
            }
        } catch(Exception e){
            // With sock null, run returns at once, and a failed constructor leaves the singleton
            // unset.
            sock = null;
            started = false;
            log.error("Caught exception creating socket in constructor:"+e);
            throw new SnmpSocketException("Caught exception creating socket in constructor:"+e);
        }

    }

    protected boolean isReady() {
        return started;
    }

    protected InetAddress getIpAddress() {
        return null;
    }


    public void run() {
        PendingResponse rsp = null;
        DatagramPacket pack = null;

        setName("SnmpReceive ");
        if(sock == null){
            return;
        }

        // One 32 KiB buffer is reused for every datagram, so a packet's bytes are valid only until
        // the next receive overwrites them.
        byte data[] = new byte[32768]; // allow for some extra space

        // we have started
        started = true;
        running = true;

        synchronized (this) {
            notifyAll();
        }

        if(log.isDebugEnabled()) {
            log.debug("run(): DatagramSocket local Port#="+sock.getLocalPort());
        }

        while(running){

            // A fresh packet is made each pass because receive shrinks a packet's length to the
            // last datagram it received; a new one restores the full buffer length.
            pack = new DatagramPacket(data,data.length);

            try {
                sock.receive(pack);

                byte rspData[] = pack.getData();
                // Byte 0 is the SEQUENCE tag and its BER length field starts at byte 1; the 2
                // skips the version INTEGER's tag and length byte. Example: with a one-byte length
                // field, versionOffset = 1+1+2 = 4, matching 0x30, len, 0x02, 0x01, version.
                int lengthFieldSize = SnmpBERlength.size(rspData, 1);
                int versionOffset = 1+lengthFieldSize+2;//first element of data array is the type (e.g. 0x30 for SEQUENCE), is not included in the length
                int minimumPDULength = versionOffset;

                int received_length = pack.getLength();

                // Datagrams too short to reach the version byte fall through to the stop-packet
                // check or are logged as bad.
                if(received_length>=minimumPDULength){

                    InetAddress addr = pack.getAddress();
                    String receivedFromHost = null;
                    if(addr!=null){
                        receivedFromHost = addr.getHostAddress();
                    }

                    SnmpPDU rsp_pdu = null;
                    int length = 0;
                    PendingResponse pending = null;
                    Object retOs = null;
                    try{
                        byte version = rspData[versionOffset];//SNMP version: 0 = v1, 1 = v2c, 3 = v3
                        // For v1 and v2c the request id is inside the PDU, so the PDU is decoded
                        // before the lookup. For v3 the lookup uses the message id, and decoding
                        // needs the session found by that lookup.
                        if(version == 0){
                            rsp_pdu = new SnmpPDU(rspData, pack.getLength());
                            pending = getPendingRsp(new Integer(rsp_pdu.requestId),receivedFromHost,rspData, pack.getLength());
                        }else if(version == 1){
                            rsp_pdu = new SnmpV2PDU(rspData, pack.getLength());
                            pending = getPendingRsp(new Integer(rsp_pdu.requestId),receivedFromHost,rspData, pack.getLength());
                        }else if(version == 3){
                            if(log.isDebugEnabled()) {
                                log.debug("run - looking up v3 message: MessageId is "+SnmpPDU.getMessageId(rspData));
                            }
                            pending = getPendingRsp(new Integer(SnmpPDU.getMessageId(rspData)),receivedFromHost,rspData, pack.getLength());
                            if(pending!=null){
                                try{
                                    // A v3 message that fails to decode is still delivered, as a
                                    // DECODEERROR PDU, so the requester gets an answer instead of
                                    // a later timeout.
                                    rsp_pdu = pending.session.decodeMessage(rspData, pack.getLength());
                                }catch(Exception e){
                                    log.error("run - error decoding message: "+e);
                                    rsp_pdu = pending.session.makePDU();
                                    rsp_pdu.errorStatus = SnmpPDU.DECODEERROR;
                                }
                            }
                        }else{
                            // Any other version goes into the catch below, and the datagram is
                            // dropped.
                            throw new Exception ("Received PDU with unsupported version");
                        }

                    }catch(Exception e){
                        // Formats the received bytes for the log, and falls back to the raw array
                        // when conversion returns null.
                        retOs = convertToOctet(rspData,pack.getLength());
                        if(retOs==null){
                            retOs = rspData;
                        }
                        log.error("Received some kind of bad response. Length of response is: "+pack.getLength()+
                                ". Unable to decode the following PDU: "+retOs);
                        // The stack trace is only logged when debug is enabled
                        if(log.isDebugEnabled()){
                            log.error(e,e);
                        }
                        continue; // Don't use this packet - continue to the next
                    }

                    // A null result means no entry was pending for that key: it already timed out,
                    // it is a duplicate, or it was never sent from here.
                    if(pending!=null){
                        if(log.isDebugEnabled()){
                            log.debug("run - Request not timed out. Pass the response to the requester. Formatted response PDU = "+rsp_pdu);
                        }

                        // The timer is cancelled before delivery; getPendingRsp has already
                        // removed the entry, so a wakeUp that still fires finds nothing to retry.
                        TimerService.cancelWakeUp(pending.timer);
                        pending.session.dataReceived();

                        // Too Big replies are neither counted nor delivered here; the pending
                        // response goes to a toobighandler run on SnmpAPI.threadpool.
                        if(rsp_pdu.errorStatus==SnmpPDU.TOOBIG){
                            if(log.isDebugEnabled()){
                                log.debug("run - found pending response, Too Big handler invoked: "+rsp_pdu.toString());
                            }

                            PrintStream traceStream = SnmpAPI.getTraceFile();
                            if(traceStream != null){
                                traceStream.println("SnmpSocket:Too Big handler invoked: "+rsp_pdu.toString());
                            }

                            toobighandler tth = new toobighandler( pending );
                            SnmpAPI.threadpool.run(tth);
                            continue;
                        }

                        // Elapsed milliseconds since pending.sendTime, cast to int for the
                        // statistics.
                        int roundTripTime = (int)(System.currentTimeMillis()-pending.sendTime);

                        pending.session.stats.incrReceives(roundTripTime,rsp_pdu.varBindListSize());
                        SnmpAPI.getSnmpStats().incrReceives(roundTripTime, rsp_pdu.varBindListSize());

                        // Copies the request's correlator so the requester can match this reply to
                        // its request.
                        rsp_pdu.correlator = pending.correlator;

                        PrintStream traceStream = SnmpAPI.getTraceFile();
                        if(traceStream != null){
                            Date ts = new Date();
                            // data is the same buffer that pack.getData returned, so this traces
                            // the datagram just received.
                            retOs = convertToOctet(data,pack.getLength());
                            if(retOs==null){
                                retOs = data;
                            }
                            traceStream.println("<== Response from "+receivedFromHost+", orginally sent to "+pending.session.currentHostname+", received at " +ts+", by "+Thread.currentThread()+"\n"+retOs);
                        }

                        pending.handleResponse(rsp_pdu);
                    }else{
                        if(log.isDebugEnabled()){
                            log.debug("The request has already timed out, or we've recieved a duplicate or unexpected or junk packet. Just ignore it. Formatted response PDU = "+rsp_pdu);
                            log.debug("\nUnexpected packet: address= "+pack.getAddress()+" port= "+pack.getPort()+" length= "+pack.getLength()+" offset= "+pack.getOffset()+"\n");
                            OctetString octd = convertToOctet(data,pack.getLength());
                            log.debug("\nUnexpected Packet: octet data= "+octd+"\n");
                        }
                        
                    }
                } else if (received_length == 1 && 0 == data[0] && isLocalAddress(pack.getAddress())) {
                    if (log.isDebugEnabled()) {
                        log.debug("Recieved special packet telling snmpsocket to stop");
                        log.debug("\nSpecial Packet: address= "+pack.getAddress()+" port= "+pack.getPort()+" length= "+pack.getLength()+" offset= "+pack.getOffset()+"\n");
                    }
                    synchronized ( this ) {
                        running = false;
                        sock.close();
                        socket = null;
                    }
                } else {
                    if(log.isDebugEnabled()) {
                        log.debug("\nBad packet: address= "+pack.getAddress()+" port= "+pack.getPort()+" length= "+pack.getLength()+" offset= "+pack.getOffset()+"\n");
                        OctetString octd = convertToOctet(data,pack.getLength());
                        log.debug("\nBad Packet: octet data= "+octd+"\n");
                    }
                }
            }catch(InterruptedIOException ie){
                // receive timed out - keep listening
            }catch(IOException ioe){
                // After closeSocket this IOException is the normal way to shut down, so it is
                // logged only while running is still true; in both cases the thread ends.
                if ( running ){
                    log.error("run - error on receive - "+ioe.toString());
                }
                return;
            }
            pack = null;
        }
        return;
    }

    /******************************************
     * PROTECTED METHODS
     ******************************************/

    protected DatagramPacket encodeThePDU(SnmpSession session, SnmpPDU pdu,boolean isPoll) {
        DatagramPacket retVal      = null;
        int            requestId   = 0;

        // Only community-based sessions set a community here: SET requests use the set community,
        // and every other operation uses the get community.
        if (session.securityInfo instanceof SessionInfoCommString)
        {
            if (pdu.operation != SnmpPDU.SET) {
                pdu.communityString = ((SessionInfoCommString)session.securityInfo).getCommunityNameOctet;
            } else {
                pdu.communityString = ((SessionInfoCommString)session.securityInfo).setCommunityNameOctet;
            }

        } // end if

        // Returns null when the socket is not running; send treats a null packet as a closed
        // session.
        if (running) {

            // Polls and ordinary requests draw their ids from separate RequestId generators.
            if(isPoll) {
                requestId = RequestId.newPollId();                    
            } else {
                requestId = RequestId.newRequestId();
            }

            pdu.requestId = requestId;

            try {
                // An encoding failure is logged, and null is returned.
                byte[] buff = pdu.encode(session.securityInfo);

                retVal = new DatagramPacket(buff,buff.length,session.getInetAddress(), session.remotePort);
            } catch(SnmpEncodeException e){
                log.error("Caught error encoding the PDU: "+e,e);
            }
        }

        return retVal;
    }


    protected boolean send (SnmpSession session, SnmpPDU pdu, Queue queue, Snmp_callback cb, Object client,boolean isPoll) {

        DatagramPacket pack  = null;
        SnmpPDU        _pdu  = null;
        int            reqID = 0;
        boolean        retVal = true;

        // reqID 0 and a null packet are placeholders filled in once the PDU is encoded. The
        // PendingResponse is built first so every failure path can answer through handleResponse.
        PendingResponse rsp =  new PendingResponse( session,  reqID, session.retries,
                session.timeout, pack,
                pdu.correlator, queue, cb, client);

        Integer key = null;
        Hashtable dest = null;
        Timer timerHandle = null;
        InetAddress addr = null;
        SnmpPDU rspPdu = null;

        // A session in the TIMEOUT transmit state sends nothing and gets a synthetic TIMEOUT
        // response instead.
        if(session.transmit_state == SnmpSession.TIMEOUT){
            rspPdu = rsp.session.makePDU();
            rspPdu.errorStatus = SnmpPDU.TIMEOUT;
        } else if (session.isSwitching() && !(isPoll) ) {
            rspPdu = rsp.session.makePDU();
            rspPdu.errorStatus = SnmpPDU.TIMEOUT;                
        } else {

            pack = encodeThePDU( session, pdu,isPoll);

            // A null packet, a stopped socket or a closed session all produce a SESSIONWHACKED
            // response.
            if (pack != null && running && ! session.closed){

                rsp.pack  = pack;
                // Replies are looked up by their request id, or by message id for v3, so a reply
                // matches only when that id equals this correlator value.
                rsp.reqID = pdu.getCorrelatorValue();
                key = new Integer (rsp.reqID);
                // queue up pending responses here

                synchronized(this){
                    // Depends on getSocket having created the table for this session's address.
                    dest = (Hashtable)hosts.get(session.getIpAddress());
                    dest.put(key,rsp);
                    allPendingRsps.put(key, session.getIpAddress());
                    timerHandle =TimerService.scheduleWakeUp(session.timeout, this,rsp);
                    rsp.timer = timerHandle;
                }

                try{
                    sock.send(pack);
                    rsp.session.stats.incrSends(pdu.varBindListSize());
                    SnmpAPI.getSnmpStats().incrSends(pdu.varBindListSize());
                } catch(Exception e) {
                	log.error("send - caught an error sending the PDU: "+e, e);                	                	
                	if((e instanceof java.io.IOException) || (e instanceof SnmpEncodeException)){
                    }

                    // A failed send undoes both table entries and the timer, so no retry or
                    // timeout follows the SENDERROR response.
                    synchronized(this){
                        dest.remove(key);
                        allPendingRsps.remove(key);
                        TimerService.cancelWakeUp(timerHandle);
                    }

                    retVal = false;
                    rspPdu = rsp.session.makePDU();
                    rspPdu.errorStatus = SnmpPDU.SENDERROR;
                }
                key = null;
            }else{
                retVal = false;
                rspPdu = rsp.session.makePDU();
                rspPdu.errorStatus = SnmpPDU.SESSIONWHACKED;
            }
        }


        // A null rspPdu means the datagram went out; the reply or timeout will arrive later
        // through run or wakeUp.
        if(rspPdu==null) {
            if(log.isDebugEnabled() ) {
                log.debug("send - ==> "+"Sent request to "+session.currentHostname+"\n"+pdu);
            }

            PrintStream traceStream = SnmpAPI.getTraceFile();
            if(traceStream != null){
                Date ts = new Date();
                traceStream.println("==> "+"Sent request to "+session.currentHostname+" at "+ts+", by "+Thread.currentThread()+"\n"+pdu);
                ts = null;
            }

        } else {

            // The synthetic response carries the request's id and correlator so the requester
            // treats it as the answer.
            rspPdu.requestId = pdu.requestId;
            rspPdu.operation = SnmpPDU.RESPONSE;
            rspPdu.correlator = pdu.correlator;

            String msg = null;
            if (rspPdu.errorStatus == SnmpPDU.SESSIONWHACKED) {                     
                msg = "closed session";
            }else if(session.transmit_state == SnmpSession.TIMEOUT) {
                msg = "timeout without transmit to clear messages";
            } else {
                msg = "send error";
            }

            if(log.isDebugEnabled()) {
                log.debug("Send failed to "+session.currentHostname+" due to "+msg+"\n"+pdu);                
            }

            PrintStream traceStream = SnmpAPI.getTraceFile();
            if(traceStream != null){                    
                Date ts = new Date();
                traceStream.println("Send failed to "+session.currentHostname+" at "+ts+", by "+Thread.currentThread()+" due to "+msg+"\n"+pdu);
            }

            // Failures are delivered at once on the caller's thread, and the method also returns
            // false for send and closed-session errors.
            rsp.handleResponse(rspPdu);
        }

        return retVal;
    }


    protected boolean send (SnmpSession session, SnmpPDU pdu, DatagramPacket pack, Queue queue, Snmp_callback cb, Object client) {

        SnmpPDU _pdu  = null;
        int            reqID = 0;
        boolean        retVal = true;

        PendingResponse rsp =  new PendingResponse( session,  reqID, session.retries,
                session.timeout, null,
                pdu.correlator, queue, cb, client);

        Integer keyObj = null;
        Hashtable hostQueue = null;
        Timer timerHandle = null;
        SnmpPDU rspPdu = null;
        // This variant always uses a poll id and resends an already encoded packet instead of
        // encoding again.
        int requestId = RequestId.newPollId();
            		
        if(session.transmit_state == SnmpSession.TIMEOUT){
            rspPdu = rsp.session.makePDU();
            rspPdu.errorStatus = SnmpPDU.TIMEOUT;
        } else if (session.isSwitching()) {
            rspPdu = rsp.session.makePDU();
            rspPdu.errorStatus = SnmpPDU.TIMEOUT;                
        } else {

            rsp.pack  = pack;
            rsp.reqID = requestId;
            // The PDU's id is updated to match the bytes patched below.
            pdu.requestId = requestId;

            if (pack != null && running && ! session.closed){

                // patch the new request id into the already encoded packet
                byte packetData[] = pack.getData();
                int requestIdPos = pdu.requestIdPos;
                // Writes the id big-endian into the four bytes at requestIdPos; for example
                // 0x01020304 becomes 01 02 03 04. The encoded id field must be exactly four bytes
                // long at that position.
                packetData[requestIdPos]   = (byte)((requestId>>24)&0xff);
                packetData[requestIdPos+1] = (byte)((requestId>>16)&0xff);
                packetData[requestIdPos+2] = (byte)((requestId>>8)&0xff);
                packetData[requestIdPos+3] = (byte)(requestId&0xff);

                keyObj = new Integer (pdu.getCorrelatorValue());

                synchronized(this){
                    hostQueue = (Hashtable)hosts.get(session.getIpAddress());
                    hostQueue.put(keyObj, rsp);
                    allPendingRsps.put(keyObj, session.getIpAddress());

                    timerHandle = TimerService.scheduleWakeUp(session.timeout, this, rsp);

                    rsp.timer = timerHandle; 
                    // Unlike the other send, this marks the timer with setCanRunOnTimerThread.
                    timerHandle.setCanRunOnTimerThread();
                }

                try{
                    sock.send(pack);
                    rsp.session.stats.incrSends(pdu.varBindListSize());
                    SnmpAPI.getSnmpStats().incrSends(pdu.varBindListSize());
                } catch(IOException e) {
                    synchronized(this){
                        hostQueue.remove(keyObj);
                        allPendingRsps.remove(keyObj);
                        TimerService.cancelWakeUp(timerHandle);
                    }
                    retVal = false;                        
                    rspPdu = rsp.session.makePDU();
                    rspPdu.errorStatus = SnmpPDU.SENDERROR;
                }
                keyObj = null;
            }else{
                retVal = false;
                rspPdu = rsp.session.makePDU();
                rspPdu.errorStatus = SnmpPDU.SESSIONWHACKED;
            }
        }


        if(rspPdu==null){

            if(log.isDebugEnabled() ) {
                log.debug("send - ==> Sent request to "+session.currentHostname+"\n"+pdu);
            }

            PrintStream traceStream = SnmpAPI.getTraceFile();
            if(traceStream != null){                   
                Date ts = new Date();

                traceStream.println("==> Sent request to "+session.currentHostname+" at "+ts+", by "+Thread.currentThread()+"\n"+pdu);
            }

        } else {

            rspPdu.requestId = requestId;
            rspPdu.operation = SnmpPDU.RESPONSE;
            rspPdu.correlator = pdu.correlator;

            String msg = "send error";
            if (rspPdu.errorStatus == SnmpPDU.SESSIONWHACKED) {                     
                msg = "closed session";
            }else if(session.transmit_state == SnmpSession.TIMEOUT) {
                msg = "timeout without transmit to clear messages";
            }

            if(log.isDebugEnabled()) {
                log.debug("Send failed to "+session.currentHostname+" due to "+msg+"\n"+pdu);                
            }

            PrintStream traceStream = SnmpAPI.getTraceFile();
            if(traceStream != null){                    
                Date ts = new Date();
                traceStream.println("Send failed to "+session.currentHostname+" at "+ts+", by "+Thread.currentThread()+" due to "+msg+"\n"+pdu);
            }

            rsp.handleResponse(rspPdu);
        }

        return retVal;
    }

    public void wakeUp(Object o){
        PendingResponse pr = (PendingResponse)o;
        boolean removed = false, resubmitted = false;
        Timer handle = null;
        int newTimeout;
        Integer key = null;
        Hashtable queue = null;
        String targetHost = null;
        key = new Integer(pr.reqID);
		
        synchronized(this){
            // The timeout counts only while the key is still in both tables; if run has already
            // claimed it, this wakeUp does nothing.
            if((targetHost = (String)allPendingRsps.get(key))!=null && (queue = 
                (Hashtable)hosts.get(targetHost)).containsKey(key)) {
                removed = true;
                // Each expiry uses up one retry and doubles the timeout. Example: retries 2 and
                // timeout 1000 give resends after 1000 and 2000 ms, and a TIMEOUT delivery after
                // another 4000 ms.
                pr.retries--;
                if(pr.retries<0){
                    queue.remove(key);
                    allPendingRsps.remove(key);
                } else {
                    resubmitted = true;
                    // calculate the next timeout value
                    newTimeout = pr.timeout + pr.timeout;
                    pr.timeout = newTimeout;
                    // resubmit the packet
                    handle = TimerService.scheduleWakeUp(newTimeout, this, pr);
                    pr.timer = handle;
                }
            }

            if(resubmitted){
                try{
                    sock.send(pr.pack);
                    pr.session.stats.incrRetries();
                    SnmpAPI.getSnmpStats().incrRetries();
                }catch(java.io.IOException e){ // we couldn't send the packet
                    synchronized(this){
                        queue.remove(key);
                        allPendingRsps.remove(key);
                        TimerService.cancelWakeUp(handle);
                    }
                    pr.retries = -1;
                }
            }

            if(removed){
                if(pr.retries<0){                    
                    // Let the session know there was a timeout
                    // Create the correct pdu type
                    byte []prData = pr.pack.getData();
                    int lengthFieldSize = SnmpBERlength.size(prData, 1);
                    int versionOffset = 1+lengthFieldSize+2;//first element of data array is the type (e.g. 0x30 for SEQUENCE), is not included in the length
                    byte version = prData[versionOffset]; 
                    SnmpPDU rsp_err = pr.session.makePDU();
                    rsp_err.errorStatus = SnmpPDU.TIMEOUT;
                    rsp_err.operation = SnmpPDU.RESPONSE;
                    rsp_err.requestId = pr.reqID;
                    rsp_err.correlator = pr.correlator;

                    // A timeout is counted as a receive with zero varbinds, timed from the
                    // original sendTime.
                    int roundTripTime = (int)(System.currentTimeMillis()-pr.sendTime);
                    pr.session.stats.incrTimeouts();
                    pr.session.stats.incrReceives(roundTripTime,0);
                    SnmpAPI.getSnmpStats().incrTimeouts();
                    SnmpAPI.getSnmpStats().incrReceives(roundTripTime,0);

                    if(log.isDebugEnabled()) {
                        log.debug("wakeup - <== "+"Response "+pr.reqID+" from "+pr.session.currentHostname+" timed out.");
                    }

                    PrintStream traceStream = SnmpAPI.getTraceFile();
                    if(traceStream != null){
                        Date ts = new Date();
                        traceStream.println("<== "+"Response "+pr.reqID+" from "+pr.session.currentHostname+" timed out at "+ts+", by "+Thread.currentThread());
                    }

                    // The session is told about the timeout before the requester receives the
                    // TIMEOUT PDU; all of this runs while holding the monitor.
                    pr.session.timeoutReceived();
                    // Notify the requester
                    pr.handleResponse(rsp_err);
                }else{
                    if(log.isDebugEnabled()) {
                        log.debug("wakeup - <== "+"Response "+pr.reqID+" from "+pr.session.currentHostname
                            +" retrying, "+" remaining retries = "+pr.retries+" out of "+pr.session.retries
                            +", timeout = "+(pr.timeout/2));
                    }

                    PrintStream traceStream = SnmpAPI.getTraceFile();
                    if(traceStream != null){
                        Date ts = new Date();
                        traceStream.println("<== "+"Response "+pr.reqID+" from "+pr.session.currentHostname+" retrying "+ts+" remaining retries = "+pr.retries+" out of "+pr.session.retries+", timeout = "+ (pr.timeout/2)+", by "+Thread.currentThread());
                    }
                }
            }
        }
    }

    protected void closedSession(SnmpSession session) {

        PendingResponse pr = null;
        Integer keyObj=null;
        SnmpPDU rsp_err;
        Hashtable hostQueue = null;
        String ipAddress = session.getIpAddress();

        if(ipAddress == null){
            if(log.isDebugEnabled()){
                log.debug("closedSession - null IP address");
            }
            return;
        }

        // Depends on getSocket having registered this address.
        hostQueue = (Hashtable)hosts.get(ipAddress);

        if(hostQueue.size()>0){
            // Scans every pending entry for the host under the lock, but removes only those
            // belonging to this session, so other sessions to the same host keep theirs.
            synchronized(this){                
                Enumeration keys = hostQueue.keys();
                while(keys.hasMoreElements()){
                    pr=null;

                    try{
                        keyObj = (Integer) keys.nextElement();
                    }catch(NoSuchElementException e){
                        if(log.isDebugEnabled()){
                            log.debug("closedSession - no next element,"+e,e);
                        }
                        break;
                    }

                    pr = (PendingResponse)hostQueue.get(keyObj);
                    if (pr != null && pr.session == session ) {
                        hostQueue.remove(keyObj);
                        allPendingRsps.remove(keyObj);
                    } else {
                        pr = null;
                    }

                    if(pr!=null){
                        rsp_err = pr.session.makePDU();
                        rsp_err.errorStatus = SnmpPDU.SESSIONWHACKED;
                        rsp_err.requestId = pr.reqID;
                        rsp_err.operation = SnmpPDU.RESPONSE;
                        rsp_err.correlator = pr.correlator;

                        // Each removed request gets a SESSIONWHACKED response. Its timer stays
                        // scheduled, and when it fires wakeUp finds no entry and does nothing.
                        pr.handleResponse(rsp_err);
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when no socket exists.
     */
    protected int getLocalPort() {
        int retval = 0;
        if ( sock != null ) {
            retval = sock.getLocalPort();
        }

        return retval;

    }

    /******************************************
     * PRIVATE METHOD(s)
     ******************************************/

    /*
     * getPendingRsp checks to see if there is a queue that has the
     * requested Key to a packet, and removes the pending response.
     */
    private PendingResponse getPendingRsp(Object key, Object receivedFromHost, byte rspData[]/*Debugging*/, int length/*Debugging*/){

        PendingResponse retval = null;
        Hashtable queue = null;        
        Object destinationHost;

        synchronized(this){
            // Removing the key from allPendingRsps first claims the request, so a wakeUp running
            // at the same time finds no target host and drops its timeout.
            destinationHost = allPendingRsps.remove(key);
        }

        if(log.isDebugEnabled()) { 
            log.debug("getPendingRsp - Received response for request "+key+",  sent to "+destinationHost+", received from "+receivedFromHost+", received packet length="+length);
        }

        if(destinationHost!=null){
            queue = (Hashtable)hosts.get(destinationHost);
            if(queue!=null){
                synchronized(this){
                    // Only the key selects the entry; the sender address is used just for logging.
                    retval = (PendingResponse)queue.remove(key);
                }
                if(retval==null){
                    if(log.isDebugEnabled()) {
                        log.debug("No pending response for received response to request "+key);
                    }
                    return retval;
                }
            }else if(log.isDebugEnabled()) {
                log.debug("No pending response queue for destination host "+destinationHost+", request "+key);
            }
        }else if(log.isDebugEnabled()) { 
            log.debug("Not pending response for request "+key);
        }

        return retval;
    }        

    /*
     * isLocalAddress tells whether a packet came from this machine.
     */
    static boolean isLocalAddress(InetAddress addr) {
        // Returns true for loopback and wildcard addresses, and for any address bound to an
        // interface of this machine.
        if (addr == null) {
            return false;
        }
        if (addr.isLoopbackAddress() || addr.isAnyLocalAddress()) {
            return true;
        }
        try {
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    private OctetString convertToOctet(byte[] data, int length){

        OctetString retOs = null;

        // Returns null for a length below 1; otherwise it copies the first length bytes, and
        // returns null if the copy fails.
        if(length<1){
            return retOs;
        }

        try{
            byte out[] = new byte[length];

            System.arraycopy(data, 0, out, 0, out.length );
            retOs = new OctetString(out);
        }catch(Throwable e){
            log.error("Error converting received array to octet string: "+e,e);
        }

        return retOs;
    }
}
