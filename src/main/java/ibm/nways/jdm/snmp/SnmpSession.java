package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.AddressChangeEvent;
import ibm.nways.jdm.common.AddressChangeListener;
import ibm.nways.jdm.common.OctetString;
import ibm.nways.jdm.common.Queue;
import ibm.nways.jdm.common.Timer;
import ibm.nways.jdm.common.TimerService;
import ibm.nways.jdm.common.Wakeable;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * <p>An SnmpSession represents a "connection" to an SNMP agent.
 *
 * <p>Calling <code>send</code> on a session causes a PDU to be sent to the
 * attached agent.
 * If an SNMP response is expected from this PDU, it will be delivered to the
 * <code>Queue</code> specified, or to the <code>handle_response</code> method
 * of the specified callback object.
 *
 */
public class SnmpSession
    extends SnmpTarget
    implements Wakeable, Observer
{

    static final Category log =
                              Category.getInstance(SnmpSession.class.getName());

    private static byte[]                   timeoutData;
    private static Hashtable                agents;
    protected static Vector                 sessions;

    protected String                        currentHostname;
    protected String                        primaryAddress;
    protected SessionInfo                   securityInfo;
    protected int                           retries;
    protected int                           timeout;
    protected int                           remotePort;
    protected SnmpSocket                    socket;
    protected SnmpStatistics                stats;
    protected boolean                       closed;
    protected Hashtable                     pollDrivers;
    protected int                           redshift;

    public static final String              DEFAULT_COMM_NAME = "public";
    public static final String              DEFAULT_SET_COMM  = "public";
    public static final int                 DEFAULT_RETRIES = 3;
    public static final int                 DEFAULT_TIMEOUT = 1000;
    public static final int                 DEFAULT_REMOTEPORT = 161;

    private static DatagramSocket           timeoutSock     = null;
    private static InetAddress              localAddr       = null;

    private SessionObservable               watchMe = null;
    /**
     * Consecutive timeouts tolerated before a switch. Only a timeout beyond this count triggers
     * one.
     */
    private int                             max_consecutive_timeouts=1;

    protected static final int SEND     = 0;
    protected static final int TIMEOUT  = 1;
    /**
     * TIMEOUT is set while no agent is reachable. wakeUp, dataReceived and parameter changes set
     * it back to SEND.
     */
    protected int transmit_state = SEND;

    private int                             createTimeoutPeriod=4000;
    private Timer                           createTimeoutPeriodTimer=null;
    private int                             timeoutCount = 0;

    private Vector                          backupAddresses = null;
    private Object                          backupAddressLock = new Object();
    /**
     * Index of the next backup for round robin. A value equal to the list size means the primary
     * comes next.
     */
    private int                             nextBackup = 0;
    private BackupAlgorithm                 customBackupAlgorithm=null;

    protected boolean                       switchedDestination = false;
    protected Vector                        addressChangeListeners = null;
    protected Object                        addressChangeLock = new Object();

    private boolean                         switching = false;
    private boolean                         useActiveSwitcher=true;



    /**
     * Copy constructor. It shares the source's socket and addresses but holds the clone() result
     * of its security info. Statistics are fresh and no pollers are carried over.
     */
    protected SnmpSession (SnmpSession from) {
	super();
	canReplayMessages = from.canReplayMessages;
	securityInfo = (SessionInfo) from.securityInfo.clone();
	this.currentHostname = from.currentHostname;
	this.primaryAddress = from.primaryAddress;
	this.retries = from.retries;
	this.timeout = from.timeout;
	this.remotePort = from.remotePort;
	this.socket = from.socket;
	this.stats = new SnmpStatistics();
	this.pollDrivers = null;
	this.closed = false;
	this.redshift = from.redshift;
	// Every session registers itself. close() removes it and closes the shared socket when the
	// list becomes empty.
	synchronized (sessions) {
	    sessions.addElement(this);
	}
    }


    /**
     * create a version 1 session using community name, set community name,
     * retries and timeout supplied
     */
    protected SnmpSession (String addr,
			   String sockCommName, String setCommName,
			   int soRetries, int soTimeout,
			   int soRemotePort,
			   SnmpSocket sock) {

	super();
	canReplayMessages = true;
	securityInfo=new SessionInfoCommString(sockCommName, setCommName);
	this.currentHostname = addr;
	primaryAddress = currentHostname;
	this.retries = soRetries;
	this.timeout = soTimeout;
	this.remotePort = soRemotePort;
	this.socket = sock;
	this.stats  = new SnmpStatistics();
	this.pollDrivers = null;
	this.closed = false;
	// Random per-session offset used to spread polls. Math.random()*599+1 lies in [1, 600), so the
	// result is a multiple of 100 from 100 to 59900. For example, 0.5 gives 300 and then 30000.
	redshift = ((int)(Math.random()*599+1))*100;
	synchronized (sessions) {
	    sessions.addElement(this);
	}

    }

    protected SnmpSession (String addr,
			   OctetString sockCommName, OctetString setCommName,
			   int soRetries, int soTimeout,
			   int soRemotePort,
			   SnmpSocket sock) {
	super();
	canReplayMessages = true;
	securityInfo=new SessionInfoCommString(sockCommName, setCommName);
	this.currentHostname = addr;
	primaryAddress = currentHostname;
	this.retries = soRetries;
	this.timeout = soTimeout;
	this.remotePort = soRemotePort;
	this.socket = sock;
	this.stats  = new SnmpStatistics();
	this.pollDrivers = null;
	this.closed = false;
	redshift = ((int)(Math.random()*599+1))*100;
	synchronized (sessions) {
	    sessions.addElement(this);
	}

    }


    /**
     * Called when a commName/setCommName in master session gets changed.
     *
     * @param  o   The session Observable Object
     *
     * @param  arg SnmpSession associated with the Observable Object
     *
     */
    public void update(Observable o, Object arg)
    {
	// arg must be an SnmpSession. Parameters are copied directly, and the community setters act
	// only when a name actually differs.
	SnmpSession mySess = (SnmpSession) arg;
        retries = mySess.retries;
        timeout = mySess.timeout;
        remotePort = mySess.remotePort;
	redshift = mySess.redshift;
	changeCommName ( mySess.getCommName() );
	changeSetCommName ( mySess.getSetCommName());

    }


    /**
     * <p>Cancels the red shift of this SNMP session.
     *   If pollers have already been added, then an exception is thrown.
     *
     * <p>Normally if multiple pollers are added to an <code>SnmpSession</code>,
     * each will be evenly distributed throughout there poll interval to avoid "spikes"
     * of polling traffic through the SnmpSocket (<I>known as red shifting</I>).
     * However, this evenly distribution is only effective if the polls are added to
     * the <code>SnmpSession</code> BEFORE any polls occur. Otherwise polls
     * may have already occurred and will be throwing off the algorithm.
     *
     * <p>Hopefully this scenario is rare. But for those who have a reason to
     * "cancel" evenly distribution of their polls so that they can occur any
     * time during a poll interval, this method will be helpful.
     */
    public synchronized void cancelRedShift() throws Exception
    {
	// Red shift can be cancelled only before any poller interval is registered. After that, the
	// exception is thrown and observers are not notified.
	if(pollDrivers == null || pollDrivers.size() == 0)
	    redshift = 0;
	else
	{
	    log.error("red shift cannot be cancelled once pollers have been added");
	    throw new Exception ("red shift cannot be cancelled once pollers have been added");
	}

	if ( watchMe != null )
	    watchMe.parmsChanged(this);
    }

    /**
     * create a version 1 session with a community name of "public" and a
     * set community name of "public", 3 retries and a timeout of 1 second.
     * A Snmp socket is also created if one is not already available
     *
     */

    public static SnmpSession open(String hostAndOptionalPort)
	throws SnmpUnknownHostException, SnmpSocketException {
	return open(hostAndOptionalPort, DEFAULT_COMM_NAME, DEFAULT_SET_COMM,
		    DEFAULT_RETRIES, DEFAULT_TIMEOUT, DEFAULT_REMOTEPORT);
    }

    /**
     * create a version 1 session with the given community name, a set community
     * name of "public", 3 retries and a timeout of 1 second.
     * A Snmp socket is also created if one is not already available
     */

    public static SnmpSession open(String hostAndOptionalPort,
				   String sockCommName)
	throws SnmpUnknownHostException, SnmpSocketException {
	return open(hostAndOptionalPort, sockCommName, DEFAULT_SET_COMM,
		    DEFAULT_RETRIES, DEFAULT_TIMEOUT, DEFAULT_REMOTEPORT);
    }

    /**
     * create a version 1 session with the given community name and set
     * community name, 3 retries and a timeout of 1 second.
     * A Snmp socket is also created if one is not already available
     */


    public static SnmpSession open(String addr,
				   String sockCommName,
				   String setCommName)
	throws SnmpUnknownHostException, SnmpSocketException {
	return open(addr, sockCommName, setCommName, DEFAULT_RETRIES,
		    DEFAULT_TIMEOUT, DEFAULT_REMOTEPORT);
    }

    /**
     * create a version 1 session using community name, set community name,
     * retries and timeout supplied
     */


    public static SnmpSession open(String addr,
				   String sockCommName,
				   String setCommName,
				   int soRetries, int soTimeout,
				   int soRemotePort)
	throws SnmpUnknownHostException, SnmpSocketException {

	// validateInfo either returns true or throws, so the null return below is not reached while it
	// stays that way.
	if (SnmpSession.validateInfo(addr)) {
	    String  newAddr = null;
	    SnmpSocket sock = null;
	    try {
		// The host is resolved to its numeric address first, so the socket and the session both
		// use the dotted form.
		newAddr = InetAddress.getByName( addr ).getHostAddress();
	    } catch (UnknownHostException unkHost) {
		log.warn("open() Bad host/ip address. Caught:" + unkHost);
		throw new SnmpUnknownHostException(addr);
	    }
	    sock    = SnmpSocket.getSocket(newAddr);
	    SnmpSession session = new SnmpSession(newAddr, sockCommName,
						   setCommName, soRetries,
						   soTimeout, soRemotePort, sock);

	    return session;
	}
	return null;

    }

    public static SnmpSession open(String addr,
				   OctetString sockCommName,
				   OctetString setCommName,
				   int soRetries, int soTimeout,
				   int soRemotePort)
	throws SnmpUnknownHostException, SnmpSocketException {

	if (SnmpSession.validateInfo(addr)) {
	    String  newAddr = null;
	    SnmpSocket sock = null;
	    try {
	    newAddr = InetAddress.getByName( addr ).getHostAddress();
	    } catch (UnknownHostException unkHost) {
		log.warn("Really bad host/ip. Caught in open() trying getByName():" + unkHost);
		throw new SnmpUnknownHostException(addr);
	    }
	    sock    = SnmpSocket.getSocket(newAddr);
	    SnmpSession session = new SnmpSession(newAddr, sockCommName,
						   setCommName, soRetries,
						   soTimeout, soRemotePort, sock);

	    return session;
	}
	return null;

    }


    /**
     * Checks that the SnmpAPI is available and initializes 'localAddr' if
     * needed. Returns 'true' when the session may be opened.
     */

    protected static boolean validateInfo(String addr)
	throws SnmpSocketException, SnmpUnknownHostException {
	if (!SnmpAPI.initialized) {
	    log.error("SnmpAPI is not available");
	    throw new SnmpSocketException("SnmpAPI is not available");
	}
	// If the local host lookup failed earlier, localAddr is still null and the lookup is retried
	// on the next open.
	if (localAddr == null) {
	    initCommonStuff();
	}
	return true;
    }

    /**
     * Looks up the address of this workstation and creates the shared
     * timeout socket.
     */

    private static synchronized void initCommonStuff()
	throws SnmpUnknownHostException, SnmpSocketException {

	// An unknown local host is only logged, so the open goes on with localAddr null. A
	// SocketException aborts the open.
	try {
	    localAddr = InetAddress.getLocalHost();
	    timeoutSock = new DatagramSocket();
	}
	catch (UnknownHostException unkHost) {
	    log.error("initCommonStuff() unknown host exception consumed: fix me!!!!! :" + unkHost);
	    localAddr= null;
	    timeoutSock = null;
	}
	catch (SocketException socketEx) {
	    log.error("initCommonStuff() caught trying to get localhost:" + socketEx);
	    localAddr=null;
	    timeoutSock = null;
	    throw new SnmpSocketException(socketEx.getMessage());
	}
    }


    /**
     * Cause an SNMP session to close.
     */

    public void close() {
	// Mark the session closed and release it from its socket; the shared
	// socket is closed once no sessions remain.
	closed = true;
	// The empty check and closeSocket run under the sessions lock. A constructor, which adds under
	// the same lock, therefore cannot register between the check and the close.
	socket.closedSession(this);
	synchronized (sessions) {
	    sessions.removeElement(this);
	    if (sessions.isEmpty()) {
		SnmpSocket.closeSocket();
	    }
	}
    }

    /**
     * <p>Sends the <code>SnmpPDU</code> through this session.
     * The corresponding response will be delivered to <code>responses</code>
     * queue.
     */

    public void send(SnmpPDU request, Queue responses) {
	socket.send(this, request, responses, null, null, false);
    }

    /**
     * Sends the <code>SnmpPDU</code> through this session.  The
     * corresponding response will be sent to <code>cb</code> via the
     * <code>handle_response</code> function.
     */

    public void send(SnmpPDU request, Snmp_callback cb, Object callbackData) {
	socket.send(this, request, null, cb, callbackData, false);
    }

    /**
     * <p>Sends each of the <code>SnmpPDU</code>s through this session.
     * The corresponding responses will be delivered to <code>responses</code>
     * queue.
     */

    public void send(SnmpPDU[] requests, Queue responses) {
	int len = requests.length;

	for (int i=0; i < len; i++) {
	    // Null entries in the array are skipped. A null array throws.
	    if (requests[i] != null) {
		socket.send(this, requests[i], responses, null, null, false);
	    }
	}
    }

    /**
     * <p>Sends the <code>SnmpPDU</code> through this session preencoded as a
     * udp packet.
     * The corresponding response will be delivered to <code>responses</code>
     * queue.
     */

    public void send(SnmpPDU request, DatagramPacket requestPacket, Queue responses) {
	socket.send(this, request, requestPacket, responses, (Snmp_callback) null, null);
    }

    /**
     * <p>Sends each of the <code>SnmpPDU</code>s through this session
     * preencoded as udp packets.
     * The corresponding responses will be delivered to <code>responses</code>
     * queue.
     */

    public void send(SnmpPDU[] requests,
		     DatagramPacket[] requestPackets,
		     Queue responses) {
	int len = requests.length;

	for (int i=0; i < len; i++) {
	    // requestPackets must be at least as long as requests, and entries are paired by index.
	    if (requests[i] != null) {
		socket.send(this, requests[i], requestPackets[i], responses, (Snmp_callback) null, null);
	    }
	}
    }
    /**
     * Sends the <code>SnmpPDU</code> through this session (which is already
     * encoded as a udp packet).  The corresponding response will be sent via
     * the <code>handle_response</code> function.
     */


    public void send(SnmpPDU request, DatagramPacket requestPacket, Snmp_callback cb, Object callbackData) {
	socket.send(this, request, requestPacket, null, cb, callbackData);
    }

    /**
     * Sends each of the <code>SnmpPDU</code>s through this session (which have already
     * encoded as a udp packets.  The corresponding responses will be sent via
     * the <code>handle_response</code> function.
     */


    public void send(SnmpPDU[] requests,
		     DatagramPacket[] requestPackets,
		     Snmp_callback cb, Object callbackData) {

	int len = requests.length;

	for (int i=0; i < len; i++) {
	    if (requests[i] != null) {
		socket.send(this, requests[i], requestPackets[i],  null, cb, callbackData);
	    }
	}
    }

    /**
     * Sends the <code>SnmpPDU</code> through this session.
     * Returns the corresponding response synchronously.
     */
    public SnmpPDU send(SnmpPDU request) {
	// The response is taken from a private queue, so only this request's response can be returned.
	Queue queue = new Queue(true);
	send(request, queue);
	return (SnmpPDU) queue.dequeue();
    }

    /**
     * Sends the <code>SnmpV2PDU</code> through this session.
     *
     * @param request The <code>SnmpV2PDU</code> to be sent.
     *
     * @return The <code>SnmpV2PDU</code> response to the <code>request</code>.
     */
    public SnmpV2PDU send(SnmpV2PDU request)
    {
	Queue queue = new Queue(true);
	// The cast assumes the response was decoded as an SnmpV2PDU. decodeMessage does that only when
	// the session version is 2.
	send(request, queue);
	return (SnmpV2PDU) queue.dequeue();
    }




    /**
     * Returns the statistics object associated with this session.
     */

    public final SnmpStatistics getSnmpStats() {
	return stats;
    }

    /**
     * <p>If a one-shot poller is allocated by the application (instead of
     * being a local variable), then it may be started with this method.
     * After starting, the caller cannot be sure of a particular
     * behavior since it cannot depend on the fact that the worker thread
     * is finished or running.  If the caller wishes to do this,
     * it is suggested to just use helper methods <code>OneShotPoller.poll</code>
     * or <code>TimeoutPoller.poll</code>.
     *
     * <p>The <code>handle_poll_response</code> method of the poller
     * callback may be called immediately from this method, or perhaps later
     * after it returns.  The caller cannot depend on behavior.
     */

    public void addOneShotPoller(AbstractOneShotPoller poller) {
	SnmpV1API.oneShotThreadPool.run(poller);
    }

    /**
     * Adds a <code>SnmpPoller</code> or <code>TimeoutPoller</code> to a
     * polling list maintained for this session.
     *
     * <p>This does not actually start the polling.  When all pollers are added
     * to the session, then they can be started by calling
     * <code>SnmpPoller.startPolling</code> or
     * <code>TimeoutPoller.startPolling</code>.
     */

    public void add(AbstractSnmpPoller poller, Object callbackData) {
	// This is a "paused" add to a polling driver.  Adds made with this
	// method should not actually begin polling until a corresponding
	// startPolling method is invoked for this request.  This applies to
	// all pollers derived from AbstractSnmpPoller.

	if (log.isDebugEnabled())
	{
	    log.debug("Enter add( poller)");
	}
	// pollDrivers is created lazily under this session's lock. The lookup-or-create then runs
	// under its own lock, so all pollers with the same interval share one driver.
	synchronized (this) {
	    if (pollDrivers == null) {
		pollDrivers = new Hashtable();
	    }
	}
	Integer intvl = new Integer(poller.interval.interval);
	PollingDriver driver;
	synchronized (pollDrivers) {
	    driver = (PollingDriver) pollDrivers.get(intvl);
	    if (driver == null) {
		driver = new PollingDriver(this, poller.interval.interval);
		pollDrivers.put(intvl,driver);
	    }
	}
	// Delegate all polling related workk to the polling driver.

	driver.add(poller, callbackData);

        if (log.isDebugEnabled())
	    {
		log.debug("Exit add( poller)");
	    }
    }

	// Pollers are added to the polling driver for their interval.  If
	// a polling driver for that interval does not exist, it should be
	// created.

      /**
     *  Add an array of pollers to a polling list.
     *  @exception  Throws an exception if the poll interval times on the pollers in
     *                the array are not all the same.
     */

    public void add(AbstractSnmpPoller[] pollers, Object callbackData) throws Exception
    {
	// This is a "paused" add to a polling driver.

	synchronized (this) {

	    if (pollDrivers == null) {
		pollDrivers = new Hashtable();
	    }
	}

	boolean same = true;
	// An empty array fails here with an index exception, before any driver is looked up.
	int pollinterval = pollers[0].interval.interval;
	for (int j=1; same && j < pollers.length; j++) {
	    same = (pollinterval ==  pollers[j].interval.interval);
	}
	if (!same) {
	    log.error("all pollers in the array must have the same polling interval");
	    throw new Exception ("all pollers in the array must have the same polling interval");
	}

	Integer intvl = new Integer(pollers[0].interval.interval);
	PollingDriver driver;
	synchronized (pollDrivers) {
	    driver = (PollingDriver) pollDrivers.get(intvl);
	    if (driver == null) {
 		driver = new PollingDriver(this, pollinterval);
		pollDrivers.put(intvl,driver);
	    }
	}
	// Delegate all polling related workk to the polling driver.

	synchronized (driver) {
	    for (int i=0; i < pollers.length; i++) {
		AbstractSnmpPoller poller= pollers[i];
		driver.add(poller, callbackData);
	    }
	}
    }


    /**
     * Removes an <code>SnmpPoller</code> or <code>TimeoutPoller</code> from an
     * active polling list.
     *
     * <p>This <i>looks up</i> the polling driver involved with the poller's
     * interval, and delegates the work to this polling driver.  This allows
     * the session to deal only with poller arrays and polling drivers.
     */

    public void remove(AbstractSnmpPoller poller) {

	Integer intvl = new Integer(poller.interval.interval);
	if (log.isDebugEnabled())
	{
	log.debug("Enter remove (poller)");
	}
	if (pollDrivers != null) {
	    synchronized (pollDrivers) {
		PollingDriver driver = (PollingDriver) pollDrivers.get(intvl);
		if (driver != null) {
		    driver.remove(poller);
		    // A driver left empty is dropped, so a later add for that interval creates a new one.
		    if (driver.count() == 0) {
			pollDrivers.remove(intvl);
		    }
		}
	    }
	}
	if (log.isDebugEnabled())
	{
	log.debug("Exit remove (poller)");
	}
    }


    /**
     * remove an array of pollers from the polling driver that they are associated with.
     *  Throws an exception if the poll interval times on the pollers in
     *  the array are not all the same.
     */

    public void remove(AbstractSnmpPoller[] pollers) throws Exception
    {

	// An empty array fails here, and a mixed-interval array is rejected before anything is
	// removed.
	Integer intvl = new Integer(pollers[0].interval.interval);
	boolean same = true;
	int pollinterval = pollers[0].interval.interval;

	for (int j=1; same && j < pollers.length; j++) {
	    same = (pollinterval ==  pollers[j].interval.interval);
	}

	if (!same) {
	    throw new Exception ("all pollers in the array must have the same polling interval");
	}

	if (pollDrivers != null) {
	    synchronized (pollDrivers) {
		PollingDriver driver = (PollingDriver) pollDrivers.get(intvl);
		if (driver != null) {
		    synchronized (driver) {
		    for (int i=0; i < pollers.length; i++) {
		        driver.remove(pollers[i]);
		     }
		   }
		    if (driver.count() == 0) {
			pollDrivers.remove(intvl);
		    }
		}
	    }
	}
    }


    // let people build pdu's even when they aren't using encodings

    public SnmpPDU makePDU() {
	if (securityInfo != null) {
	    // Version 2 gets an SnmpV2PDU. Every other version, or a missing security info, gets a
	    // plain SnmpPDU.
	    if (securityInfo.version == 2) {
		return new SnmpV2PDU();
	    }
	    else {
		return new SnmpPDU();
	    }
	}
	// without security info, fall back to a plain SnmpPDU
	else {
		return new SnmpPDU();
	}
    }

    // return an appropriate SnmpPDU subclass based on version in the session
    public SnmpPDU makePDU(SnmpPDU oldPDU) {
	if (securityInfo != null) {
	    if (securityInfo.version == 2) {
		// When the version is 2, oldPDU must be an SnmpV2PDU or the cast fails.
		return new SnmpV2PDU((SnmpV2PDU) oldPDU);
	    }
	    else {
		return new SnmpPDU(oldPDU);
	    }
	}
	// without security info, fall back to a plain SnmpPDU
	else {
		return new SnmpPDU(oldPDU);
	}
    }



    public SnmpPDU decodeMessage(byte[] data, int len) throws SnmpDecodeException {
	// securityInfo is null briefly while ActiveSwitcher sends a community probe. A decode in that
	// window yields null.
	if (securityInfo == null) {
	    return null;
	}
	else if (securityInfo.version == 2) {
	    return new SnmpV2PDU(data, len);
	}
	else {
	    return new SnmpPDU(data, len);
	}
    }

    /**
     * Returns the IP address currently used by this session.
     * If the address has changed due to switching, this address will
     * differ from the primary IP address.
     */

    public String getIpAddress() {
	return currentHostname;
    }

    /**
     * Returns the primary IP address associated with this
     * session in <code>xxx.xxx.xxx.xxx</code> form.
     */

    public String getPrimaryIpAddress() {
	return primaryAddress;
    }

    /**
     * Returns the InetAddress associated with this session.
     * if the address has changed due to switching, this address will be
     * corresponding to the getIpAddress.
     */

    public InetAddress getInetAddress() {

	try {
	    // Resolved on each call from the current address. Any failure returns null instead of
	    // throwing.
	    return InetAddress.getByName(currentHostname);
	} catch (Exception e) {
	    return null;
	}
    }

    public String getCommName() {
	// Sessions without community-string security info report an empty name here and null from the
	// octet getters.
	if (!(securityInfo instanceof SessionInfoCommString))
	    return "";
	return ((SessionInfoCommString) securityInfo).get_getCommunityName();
    }

    public String getSetCommName() {
	if (!(securityInfo instanceof SessionInfoCommString))
	    return "";
	return ((SessionInfoCommString) securityInfo).get_setCommunityName();
    }

    public OctetString getCommNameOctet() {
	if (!(securityInfo instanceof SessionInfoCommString))
	    return null;
	return ((SessionInfoCommString) securityInfo).get_getCommunityNameOctet();
    }

    public OctetString getSetCommNameOctet() {
	if (!(securityInfo instanceof SessionInfoCommString))
	    return null;
	return ((SessionInfoCommString) securityInfo).get_setCommunityNameOctet();
    }


    public void changeCommName(String newName) {
	if (!(securityInfo instanceof SessionInfoCommString))
	    return;

	// newName must not be null. The change and its notifications happen only when the name
	// differs.
	if (!newName.equals(((SessionInfoCommString)
			    securityInfo).getCommunityName)) {
	    ((SessionInfoCommString) securityInfo).set_getCommunityName(newName);
	    completeChange();
	}
    }

    public void changeCommName(OctetString newName) {
	if (!(securityInfo instanceof SessionInfoCommString)) {
	    return;
	}
	if (!newName.equals(((SessionInfoCommString)
			    securityInfo).get_getCommunityNameOctet())) {
	    ((SessionInfoCommString) securityInfo).set_getCommunityName(newName);
	    completeChange();
	}
    }
    /**
     * Notifies observers, ends any TIMEOUT hold, and flags every polling driver to pick up the
     * change.
     */
    private void completeChange() {
	if ( watchMe != null )
	    watchMe.parmsChanged(this);

	transmit_state = SnmpSession.SEND;

	if ( pollDrivers == null )
	    return;
	synchronized ( pollDrivers ) {
	    Enumeration drivers = pollDrivers.elements();
	    while ( drivers.hasMoreElements() ) {
		( (PollingDriver) drivers.nextElement() ).anyChanges = true;
	    }
	}
    }

    public void changeSetCommName(String newName) {
	if (!(securityInfo instanceof SessionInfoCommString))
	    return;
	// Unlike changeCommName, a set-community change does not flag the polling drivers.
	if (!newName.equals(((SessionInfoCommString) securityInfo).setCommunityName)) {
	    ((SessionInfoCommString) securityInfo).set_setCommunityName(newName);

	    if ( watchMe != null )
		watchMe.parmsChanged(this);

	    transmit_state = SnmpSession.SEND;

	}
    }

    public void changeSetCommName(OctetString newName) {
	if (!(securityInfo instanceof SessionInfoCommString))
	    return;

	if (!newName.equals(((SessionInfoCommString) securityInfo).get_setCommunityNameOctet())) {
	    ((SessionInfoCommString) securityInfo).set_setCommunityName(newName);

	    if ( watchMe != null )
		watchMe.parmsChanged(this);

	    transmit_state = SnmpSession.SEND;

	}
    }
    /**
     * Returns the SNMP version number of this session.
     */
    public int getVersion() {
    return securityInfo.version;
    }

    public void setVersion ( int version )
    {
    securityInfo.version = version;

	if (watchMe!=null)
       watchMe.parmsChanged(this);

    }

    /**
     * Returns the number of times a message will be retransmitted to the
     * agent, as configured in this session.
     */

    public int getRetries() {
	return retries;
    }

    /**
     * Returns the timeout (in milliseconds) associated with this session.
     */

    public int getTimeout() {
	return timeout;
    }

    /**
     * Returns the remote port associated with this session.
     */

    public int getRemotePort() {
	return remotePort;
    }

    /**
     * Changes the number of times the request will be retransmitted from
     * a given session.  Note that this method also makes an SnmpPoller
     * dependent on this session to become out-of-date.
     */

    public void changeRetries(int retries) {
	this.retries = retries;
	if ( watchMe != null )
	    watchMe.parmsChanged(this);
    }

    /**
     * Changes the timeout (in milliseconds) between retries from a
     * given session.  Note that this method also makes an SnmpPoller
     * dependent on this session to become out-of-date.
     */

    public void changeTimeout(int timeout) {
	this.timeout = timeout;
	if ( watchMe != null )
	    watchMe.parmsChanged(this);

    }

    public void changeMaxconsecutiveTimeouts(int timeouts) {
	this.max_consecutive_timeouts = timeouts;
	if ( watchMe != null )
	    watchMe.parmsChanged(this);
    }

    /**
     * Changes the remote port associated with a given session.  Note that
     * this method also makes an SnmpPoller dependent on this session to
     * become out-of-date.
     */

    public void changeRemotePort(int newPort) {
	this.remotePort = newPort;
	if ( watchMe != null )
	    watchMe.parmsChanged(this);

    }

    /**
     * return the observable for the session that you can register changes to the
     * session with.
     */

    public final synchronized SessionObservable getObservable() {
	// Synchronized so all callers get the same observable.
	if (watchMe == null) watchMe = new SessionObservable();
	return watchMe;
    }

    /**
     * Set the ip address of this session.
     *
     */

    public void setAddress(String newAddr) {
	try {
	    // If getSocket throws, the exception is printed and currentHostname stays unchanged.
	    // primaryAddress is never changed here.
	    socket.closedSession(this);
	    socket = SnmpSocket.getSocket(newAddr);
	    switchedDestination = true;
	    if ( pollDrivers != null ) {
		synchronized ( pollDrivers ) {
		    Enumeration drivers = pollDrivers.elements();
		    while ( drivers.hasMoreElements() ) {
			( (PollingDriver) drivers.nextElement() ).anyChanges = true;
		    }
		}
	    }
	    this.currentHostname = newAddr;
	    if ( watchMe != null )
		watchMe.parmsChanged(this);

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Add a backup agent to a session.  These addresses will be used when
     * a new ip address must be picked because an agent has gone down or
     * is not reachable
     *
     */

    public void addBackupAddress(String addr) {
	synchronized (backupAddressLock) {
	    // Insertion order is kept and duplicate addresses are ignored.
	    if (backupAddresses == null) {
		backupAddresses = new Vector();
		backupAddresses.addElement(addr);
		nextBackup = 0;
	    }
	    else if (backupAddresses.indexOf(addr) < 0) {
		backupAddresses.addElement(addr);
	    }
	}
    }

    /**
     * Add a group of backup agent addresses to a session.  These addresses
     * will be added to the end of the list of backup addresses.
     *
     */

    public void addBackupAddresses(Vector addrs) {
	if (addrs == null) {
	    return;
	}
	int size = addrs.size();
	// Holding the lock across the loop adds the whole group without other list changes
	// interleaving. The nested lock in addBackupAddress is re-entrant.
	synchronized (backupAddressLock) {
	    for (int i = 0; i < size; i++) {
		addBackupAddress((String) addrs.elementAt(i));
	    }
	}
    }

    /**
     * Obtain the list of backup addresses configured on a session
     */

    public Vector getBackupAddresses() {
	// Returns the live Vector, not a copy, and null if no backup was ever added.
	return backupAddresses;
    }

    /**
     * Empty the list of backup addresses for this session
     */

    public void removeBackupAddresses() {
	synchronized (backupAddressLock) {
	    if (backupAddresses != null) {
		// The list is emptied rather than set to null. switchDest then still takes the backup
		// branch, and only the primary gets probed.
		backupAddresses.removeAllElements();
		nextBackup = 0;
	    }
	}
    }

    /**
     * Get the ip address of the agent that is in use now. it may be the
     * same as the "primary" one.
     *
     */

    public String getCurrentAddress() {
	// Taken from the socket, while getIpAddress returns the stored currentHostname.
	return socket.getIpAddress().getHostAddress();
    }

    /**
     * Add an AddressChange Listener to listen to changes in a session's
     * address resulting from failover to backup addresses
     *
     */

    public void addAddressChangeListener(AddressChangeListener listener) {
	synchronized (addressChangeLock) {
	    if (addressChangeListeners == null) {
		addressChangeListeners = new Vector();
	    }
	    if (!addressChangeListeners.contains(listener)) {
		addressChangeListeners.addElement(listener);
	    }
	}
    }

    /**
     * Remove an AddressChange Listener listening to changes in a session's
     * address resulting from failover to backup addresses
     *
     */

    public void removeAddressChangeListener(AddressChangeListener listener) {
	synchronized (addressChangeLock) {
	    if (addressChangeListeners != null) {
		if (addressChangeListeners.contains(listener)) {
		    addressChangeListeners.removeElement(listener);
		}
	    }
	}
    }

    /**
     * Returns true if a given address is a backup address for the current
     * session.  False otherwise
     *
     */

    public boolean isBackupAddress(String addr) {
	synchronized (backupAddressLock) {
	    if (backupAddresses == null) {
		return false;
	    }
	    if (backupAddresses.indexOf(addr) < 0) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Remove a backup address from the list of backup addresses for a
     * session.
     *
     */

    public void removeBackupAddress(String addr) {
	synchronized (backupAddressLock) {
	    if (backupAddresses != null ) {
		int i = backupAddresses.indexOf(addr);
		if (i < 0) return;
		// This keeps the cursor on the same next address. With [A, B, C] and nextBackup=2 (C),
		// removing A gives [B, C] with nextBackup=1, which is still C.
		if (i < nextBackup) {
			nextBackup--;
		}
		backupAddresses.removeElementAt(i);
	    }
	}
    }


    /**
     * Set the backup algorithm for the session. If a algorithm is set
     * only it's return value is used for getting backup addresses.
     * Use the clearBackupAlgorithm() method to remove it
     *
     * @param alg the algorithm that supplies backup addresses
     *
     */
    public void setBackupAlgorithm(BackupAlgorithm alg) {
	customBackupAlgorithm=alg;
    }

    /**
     * Clear the backup algorithm for the session. If a algorithm was set
     * its used. Otherwise the round robin algorithm is used.
     *
     */
    public void clearBackupAlgorithm() {
	customBackupAlgorithm=null;
    }

    /**
     * Mark the current address as bad
     *
     */

    public void invalidateCurrentDestination() {
	switchDest();
    }


    /**
     * Called bu the socket everytime a timeout is received
     * This method counts them until they exceed the timeout
     * period
     *
     */
    protected void timeoutReceived() {
	timeoutCount++;
	// A switch happens only after more than max_consecutive_timeouts timeouts in a row. With the
	// default of 1, the second consecutive timeout switches. dataReceived resets the count.
	if (timeoutCount > max_consecutive_timeouts) {
	    switchDest();
	}
    }
    private void switchDest() {
	 // With neither a backup list nor an algorithm, sends are held in TIMEOUT for
	 // createTimeoutPeriod. wakeUp or dataReceived returns the session to SEND.
	 if((backupAddresses == null ) && (customBackupAlgorithm == null)) {

	    transmit_state=TIMEOUT;
	       createTimeoutPeriodTimer =
	         TimerService.scheduleWakeUp( createTimeoutPeriod, this,null );

	 } else {
	     String  newAddr=null;
	     timeoutCount=0;
	     // A custom algorithm takes precedence over the backup list, and its address is used
	     // exactly as returned.
	     if ( customBackupAlgorithm != null ) {
		 try {
		     newAddr = customBackupAlgorithm.getBackupAddress();
		     socket.closedSession(this);
		     socket  = SnmpSocket.getSocket(newAddr);
		     switchedDestination = true;
		 } catch (Exception e) {
		     log.error("SnmpSession:Switch to backup failed");
		     e.printStackTrace();
		     newAddr = null;
		 }
	     } else {
		 // The active switcher probes in its own thread and this method returns at once. The
		 // switching flag keeps a second switcher from starting while one is running.
		 if ( useActiveSwitcher ) {
		     if ( !switching ) {
			 switching = true;
			 new ActiveSwitcher(this,this).start();
		     } // if switching
		     return;
		 } else {
		 try {
		     synchronized(backupAddressLock) {
			 // Round robin: after the last backup the primary is used and the cursor wraps. With
			 // backups [B, C] the sequence is B, C, primary, B, and so on.
			 if (nextBackup >= backupAddresses.size()) {
			     newAddr = primaryAddress;
			     nextBackup = 0;
			 }
			 else {
			     newAddr = (String) backupAddresses.elementAt(nextBackup++);
			 }
		     }
		     socket.closedSession(this);
		     socket  = SnmpSocket.getSocket(newAddr);
		     switchedDestination = true;
		 } catch (Exception e) {
		     if (log.isDebugEnabled())
			 {
			     log.debug("SnmpSession:Switch to backup failed");
			 }
		     newAddr = null;
		 }
		 }
	     }
	     // Polling drivers are flagged even if the switch failed above, so they always pick up the
	     // session state again. A failed switch keeps the address and tells no listener.
	     if ( pollDrivers != null ) {
		 synchronized ( pollDrivers ) {
		     Enumeration drivers = pollDrivers.elements();
		     while ( drivers.hasMoreElements() ) {
			 ( (PollingDriver) drivers.nextElement() ).anyChanges = true;
		     }
		 }
	     }
	     if (newAddr == null)
		 return;

	     if (log.isDebugEnabled())
		 {
		     log.debug("SnmpSession: Switching to backup: new addr=" + newAddr);
		 }

	     if ( watchMe != null )
		 watchMe.parmsChanged(this);
	     //Do address Change Listeners
	     Enumeration listenersEnum = null;
	     synchronized (addressChangeLock) {
		 if (addressChangeListeners != null) {
		     listenersEnum = addressChangeListeners.elements();
		 }
	     }
	     if (listenersEnum != null) {
		 // The event carries the old currentHostname and the new address, so currentHostname must
		 // be assigned only after the event is built.
		 AddressChangeEvent event =
		     new AddressChangeEvent(this,currentHostname,newAddr);
		 // A listener that throws is logged, and the remaining listeners are still notified.
		 while (listenersEnum.hasMoreElements()) {
		     try {
			 AddressChangeListener listener =
			     (AddressChangeListener) listenersEnum.nextElement();
			 listener.ipAddressChanged(event);

		     }
		     catch (Exception e) {
			 log.error("Recovered from following exception:" + e);
		     }
		 }
	     }
	     currentHostname = newAddr;
	     // getSecurityInfoForAddress returns the current info, so securityInfo is unchanged by a
	     // switch.
	     securityInfo=getSecurityInfoForAddress(newAddr);
	 }

    }

    /**
     * Timer callback for the TIMEOUT hold scheduled in switchDest or ActiveSwitcher. It reopens
     * sending.
     */
    public void wakeUp( Object callbackData )
    {
	transmit_state = SEND;
	createTimeoutPeriodTimer = null;
    }


    /**
     * Called bu the socket everytime a  data packet is received
     *
     *
     */
    protected void dataReceived() {
	// Any received data ends a timeout run: it clears the count, leaves the TIMEOUT hold and
	// cancels its pending timer.
	timeoutCount=0;
	transmit_state = SEND;
	if (createTimeoutPeriodTimer != null) {
	    TimerService.cancelWakeUp( createTimeoutPeriodTimer );
	    createTimeoutPeriodTimer = null;
	}
    }

    // The same security info is used for every address, so the session's
    // current security info is returned.
    private SessionInfo getSecurityInfoForAddress(String address) {
	if (log.isDebugEnabled())
	{
	log.debug("SnmpSession: returning old securityInfo after address change");
	}
	return securityInfo;
    }

    /**
     * Returns the security info of this session.
     *
     *@return the session's security info
     */
    public SessionInfo getSecurityInfo() {
	return securityInfo;
    }

    protected boolean isSwitching() {
	return switching;
    }

    public void setMaxTimeouts(int newMax) {
	// Values of zero or less are ignored here, while changeMaxconsecutiveTimeouts accepts any
	// value and notifies observers.
	if ( newMax > 0 ) {
	    max_consecutive_timeouts = newMax;
	}
    }

    static
    {
        // sessions must exist before any constructor runs, because every constructor locks on it.
        timeoutData = new byte[1];
        agents = new Hashtable();

        // Initialize a list of running SnmpSessions so they can be removed
	// after they are closed.

        sessions = new Vector();
    }



    /**
     * Probes the primary and every backup address with the same one-varbind PDU, in parallel. It
     * then moves the session to the first agent that answers with a status other than the
     * bad-agent codes.
     */
    static class ActiveSwitcher extends Thread
	implements Snmp_callback {

	final Category log;
	private SnmpSession session;
	private int foundOne;
	private int numBads;
	private int numSends;
	private final SnmpSession outer;

	ActiveSwitcher(SnmpSession outer, SnmpSession session ) {
	    this.outer=outer;
	    log = Category.getInstance(SnmpSession.ActiveSwitcher.class.getName());
	    foundOne = -1;
	    numBads = 0;
	    numSends = 0;
	    this.session = session;
	}


	/**
	 * This is called once per probe response, and callbackData is the Integer probe index set in
	 * run(). Only the first good response is kept; later ones return at once.
	 */
	public synchronized void handle_response(int reqId, SnmpMetaPDU response_pdu,
						 SnmpSession session, Object callbackData ) {

	    if (log.isDebugEnabled()) {
		log.debug("Enter handle_response");
	    }

	    // keep the first agent that answered
	    if (foundOne >= 0 ) return;
	    int errStatus = ((SnmpPDU) response_pdu).errorStatus;
	    switch (errStatus) {
	
	    case SnmpPDU.TIMEOUT:
	    case SnmpPDU.SENDERROR:
	    case SnmpPDU.SESSIONWHACKED:
	    case SnmpPDU.DECODEERROR:
		// Bad agent
		numBads++;
		break;
	    default:
		foundOne = ((Integer)callbackData).intValue();
		notifyAll();
		break;
	    }
	    // This wakes run() when every probe has come back bad, so run() does not wait forever when
	    // no agent is usable.
	    if (numBads >= numSends) {  // every probe failed
		notifyAll();
	    }
	    if (log.isDebugEnabled()) {
		log.debug("Exit handle_response()");
	    }
	}

	public void run() {
	    setName( "ActiveSwitcher"+session.primaryAddress);
	    if (log.isDebugEnabled()) {
		log.debug("Enter run()");
	    }
	    String  newAddr=null;
	    if (session.backupAddresses != null) {

		try {
		    // The backup lock is held across the probes and the wait. The list cannot change while
		    // probe indexes are outstanding, so foundOne-1 still names the address that answered.
		    synchronized (session.backupAddressLock) {
			SessionInfo oldSecurity=null;
			SnmpPDU pdu = session.makePDU();
			pdu.operation = SnmpPDU.GET;
			boolean isV1;
			if (session instanceof SnmpV3Session) {
			    isV1=false;
			} else {
			        // non-V3 sessions probe with a community string
			        isV1 = true;
			}
			pdu.addVarBind("1.3.6.1.2.1.1.2.0");
			SnmpSocket socket = SnmpSocket.getSocket(session.primaryAddress);
			SessionInfo securityinfo = session.getSecurityInfoForAddress(session.primaryAddress);
			// set sender name for v1

		        if (isV1) {
			         // For non-V3 sessions, the community comes from the address's security info
			         // and goes directly into the PDU. The session's securityInfo is null only
			         // while socket.send runs and is restored right after.
			         pdu.communityString = ((SessionInfoCommString) securityinfo).getCommunityNameOctet;
				 // Save the session's security info and clear it
				 // while the probe is sent
				 oldSecurity=session.securityInfo;
				 session.securityInfo = null;
		        } else {
			         // V3 sessions instead carry the per-address security info in the session
			         // itself. It is not restored afterwards.
			         session.securityInfo = securityinfo;
			}
			// The switcher's monitor is held for every send and is released only by wait().
			// Responses therefore cannot be processed until all probes are out and numSends is
			// final, so the all-failed test cannot fire early.
			synchronized (this) {
			    if ( log.isDebugEnabled() )
				log.debug("Sending test to primary - "+session.primaryAddress);
			    // The socket addresses a packet to the session's current address, so that is set
			    // to each probe's address while it is sent and restored before the wait.
			    String current = session.currentHostname;
			    session.currentHostname = session.primaryAddress;
			    socket.send(session,pdu,null,this, new Integer(0),true);
			    numSends++;
			    // reset security info to old
			    if (isV1) {
				 session.securityInfo = oldSecurity;
			    }
			    int numBackups = session.backupAddresses.size();
			    for (int i=0;i < numBackups;i++) {
				String backupAddress =
				    (String) session.backupAddresses.elementAt(i);
				SnmpSocket backupSocket =
				    SnmpSocket.getSocket(backupAddress);
				securityinfo =
				    session.getSecurityInfoForAddress(backupAddress);

			        if (isV1) {
				     pdu.communityString = ((SessionInfoCommString) securityinfo).getCommunityNameOctet;
				     // Save the session's security info and clear it
				     // while the probe is sent
				     oldSecurity=session.securityInfo;
				     session.securityInfo = null;
			        } else {
				session.securityInfo = securityinfo;
				}
				if (log.isDebugEnabled()) {
				    log.debug("Sending test to "+backupAddress);
				}

				session.currentHostname = backupAddress;
				backupSocket.send(session,pdu, null, this,
				    new Integer(i+1), true);
				numSends++;
	                        // reset security info to old
			        if (isV1) {
					session.securityInfo=oldSecurity;
			        }

			    }
			    // The wait has no time limit. It ends only through notifyAll in handle_response,
			    // after a good answer or after all probes failed.
			    session.currentHostname = current;
			    wait();
			}
			// Index 0 is the primary and index k is backup k-1. nextBackup is set to k so round
			// robin resumes after the winner. For example, foundOne=2 selects backup 1 and leaves
			// nextBackup at 2.
			if (foundOne >= 0) {
			    if (foundOne == 0) {
				newAddr = session.primaryAddress;
				session.nextBackup = 0;
			    } else {
				newAddr = (String) session.backupAddresses.elementAt(foundOne-1);
				session.nextBackup=(foundOne);
			    }
			    session.switchedDestination = true;
			}
		    }
		} catch (Exception e) {
		    log.error("SnmpSession:Switch to backup failed");
		    e.printStackTrace();
		}
		if ( session.pollDrivers != null ) {
		    synchronized ( session.pollDrivers ) {
			Enumeration drivers = session.pollDrivers.elements();
			while ( drivers.hasMoreElements() ) {
			    ( (PollingDriver) drivers.nextElement() ).anyChanges = true;
			}
		    }
		}

		if (newAddr != null) {
		    // The new socket is obtained before the old one is released. If getSocket throws, the
		    // old socket is restored and switching is cleared so a later timeout can try again.
		    SnmpSocket oldSocket = session.socket;

		    try {
			session.socket  = SnmpSocket.getSocket(newAddr);
			oldSocket.closedSession(session);
		    } catch (Exception e) {
			log.error("Caught :"+e);
			session.socket = oldSocket;
			session.switching = false;
			return;
		    }

		    if (log.isDebugEnabled()) {
			log.debug("SnmpSession: Switching to backup: new addr=" + newAddr);
		    }

		    if ( session.watchMe != null )
			session.watchMe.parmsChanged(session);
		    //Do address Change Listeners
		    Enumeration listenersEnum = null;
		    synchronized (session.addressChangeLock) {
			if (session.addressChangeListeners != null) {
			    listenersEnum = session.addressChangeListeners.elements();
			}
		    }
		    if (listenersEnum != null) {
			AddressChangeEvent event =
			    new AddressChangeEvent(session,session.currentHostname,newAddr);
			while (listenersEnum.hasMoreElements()) {
			    try {
				AddressChangeListener listener =
				    (AddressChangeListener) listenersEnum.nextElement();
				listener.ipAddressChanged(event);

			    }
			    catch (Exception e) {
				log.error("Recovered from following exception:" + e);
			    }
			}
		    }
		    session.currentHostname = newAddr;
		    session.securityInfo=session.getSecurityInfoForAddress(newAddr);
		    session.timeoutCount=0;
		}
	    }
	    else {
		// With no backup list this falls back to the same timed TIMEOUT hold that switchDest uses.
		session.transmit_state=TIMEOUT;
		session.createTimeoutPeriodTimer =
		    TimerService.scheduleWakeUp( session.createTimeoutPeriod, session, null );
	    }
	    // Cleared on every normal exit so a later switchDest can start a new switcher.
	    session.switching = false;
	}
    }

}
