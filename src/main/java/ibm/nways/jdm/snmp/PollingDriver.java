/*
 * Drives periodic SNMP polling for one session at one interval. Callers register pollers with add
 * and remove; each wakeUp builds GETNEXT requests whose replies land on the polled variables, and
 * processPDUs turns the replies into values handed to each poller's prefilter, filter and action.
 * Scalar, table and pseudo pollers share the lists pollers, addThese and removeThese; while a
 * round is in progress, additions and removals are parked there and merged at the start of the
 * next wakeUp. Table pollers share a TableWalker per table and index, whose row list decides which
 * instances are requested, and the driver sets and clears each walker's polling flag around a
 * round. The request maps, PDU arrays and lastRow flags are rebuilt only when anyChanges is set
 * and are reused round after round otherwise.
 */
package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.OID;
import ibm.nways.jdm.common.Queue;
import ibm.nways.jdm.common.SingleInstanceFactory;
import ibm.nways.jdm.common.Timer;
import ibm.nways.jdm.common.TimerService;
import ibm.nways.jdm.common.Wakeable;

import java.io.PrintStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Category;

class PollingDriver implements Wakeable, Snmp_callback
{
	// Log4j category
	static final Category log=Category.getInstance(ibm.nways.jdm.snmp.PollingDriver.class.getName());
	/**
	 * Separate categories so the per-round logging of wakeUp and processPDUs can be switched on
	 * apart from the rest.
	 */
	static final Category wakeuplog=Category.getInstance(ibm.nways.jdm.snmp.PollingDriver.class.getName()+".wakeUp");
	static final Category proPDUlog=Category.getInstance(ibm.nways.jdm.snmp.PollingDriver.class.getName()+".processPDUs");

	/**
	 * Set whenever the polled set may differ from what the cached PDUs were built for; wakeUp
	 * rebuilds mibvar, ravbim and the PDUs only while it is true, then clears it.
	 */
	protected boolean anyChanges;

	// Vector of TableWalkers being driven by this PollingDriver.
	protected Vector tables;

	// Vector of AbstractPollingInfos being driven by this PollingDriver.
	private Vector pollers;

	// While inProgress these hold additions to and removals from pollers
	private Vector addThese;
	private Vector removeThese;

	/**
	 * Maps each polled OID to the OID placed in the GETNEXT request, chosen so that the agent's
	 * next OID is the polled one.
	 */
	private Hashtable mibvar;
	/**
	 * Reverse of mibvar, from request OID to polled OID, used to map replies and timeouts back to
	 * polled variables; where two polled OIDs share a start, the first one stored is kept.
	 */
	private Hashtable ravbim;
	/**
	 * Polled OID to value, or to the Timeout or NotSupported marker, for the current round;
	 * cleared before each round's sends.
	 */
	private Hashtable responses;
	private SnmpSession session;
	/**
	 * Requests for the round, indexed by correlator; a slot stays null when fewer OIDs than slots
	 * exist, e.g. when nothing is polled.
	 */
	private SnmpPDU[] getPDU;
	/**
	 * Pre-encoded datagrams matching getPDU, filled only when the session can replay messages.
	 */
	private DatagramPacket[] getPDUber;
	/**
	 * lastRow[pdu][varbind] is true where the varbind probes past the last known table row to
	 * detect a new row, rather than fetch a value.
	 */
	private boolean[][] lastRow;
	/**
	 * True while a round runs; add and remove then queue into addThese and removeThese instead of
	 * changing pollers.
	 */
	private boolean inProgress;
	/**
	 * Set by stopSampling during a round so that the round ends by detaching the driver from its
	 * session.
	 */
	private boolean stopping;
	private Timer timer;
	private int interval;
    /**
     * Absolute time in milliseconds of the next slot on the interval grid, advanced by one
     * interval per round.
     */
    private long nextWakeUpTime;
	/**
	 * When false, no timer is scheduled or cancelled and wakeUp has to be called from outside.
	 */
	private boolean viaTimerPop;

	//Mode (synch or asynch) for a poll driver
	private boolean synchronousSend = false;

	// Multiple getNext PDUs are sent per poll, each holding at most
	// VARBINDS_PER_PDU varbinds.
	private static final int VARBINDS_PER_PDU = 20;
	private static final int SYNCH_THRESHOLD = 1;

    // Pending response count and timing data reported to SwadeohPollers
    private int numPending;
	/**
	 * Timing of the round, copied into each SwadeohPoller when the round completes.
	 */
	private long scheduledStartTimestamp;
	private long startTimestamp;
	long pdusBuiltTimestamp;
	int numOIDs;
	int numPDUs;

	/**
	 *  PollingDriver constructor.
	 *
	 *  Create this PollingDriver to do interval polling of SNMP MIB variables.
	 *
	 *  @param	session		The session the polls are sent through.
	 *  @param	interval	The polling interval in milliseconds.
	 *
	 */

	public PollingDriver
	(SnmpSession session, int interval) {
		super();
		this.session = session;
		this.interval=interval;
		inProgress = false;
		pollers=new Vector();
		addThese=new Vector();
		removeThese=new Vector();
		tables=new Vector();
		mibvar=new Hashtable();
		ravbim=new Hashtable();
		responses=new Hashtable();
		anyChanges=false;
		stopping=false;
		viaTimerPop=true;
	}

	/**
	 * Affects only later scheduling; a timer already scheduled by startSampling is not cancelled
	 * here.
	 */
	public void notByTimerPop() {
		this.viaTimerPop=false;
	}

	/**
	 *  Add another thing to be polled.
	 */
	public synchronized void add(AbstractSnmpPoller poller, Object cookie) {
		if(log.isDebugEnabled()) {
			log.debug("Enter add");
		}
		AbstractPollingInfo pollerInfo=null;
		// The order of these tests decides which info a poller matching more than one type gets;
		// anything unmatched gets a plain AbstractPollingInfo, which processPDUs treats as a
		// pseudo poller.
		if (poller instanceof ShortcutPoller) {
			pollerInfo=new ShortcutInfo((ShortcutPoller)poller, cookie,session);
		} else if (poller instanceof SnmpPoller) {
			pollerInfo=new PollingInfo((SnmpPoller)poller, cookie);
		} else if (poller instanceof TablePoller) {
			TablePoller tPoller=(TablePoller)poller;
			// The table OID is the first column OID without its last two components; for a column
			// OID of length 11 the first 9 components are copied.
			int[] value=new int[tPoller.oids[0].value.length-2];
			for (int i=0; i < value.length; i++) {
				value[i]=tPoller.oids[0].value[i];
			}
			OID tOID=new OID(value, true);
			TableWalker walker=null;
			// Table pollers with the same table OID and index arrays equal element by element, or
			// both null, share one TableWalker, so the table is walked once for all of them.
			for (int i=0; walker==null && i < tables.size(); i++) {
				TableWalker tw=(TableWalker)tables.elementAt(i);
				if (tw.tableoid.equals(tOID)) {
					boolean matches=false;
					if (tPoller.index==null && tw.index==null) {
						matches=true;
					} else if (tPoller.index!=null && tw.index!=null &&
						tPoller.index.length==tw.index.length) {
						matches=true;
						for (int j=0; matches&&j < tPoller.index.length; j++) {
							matches=(tPoller.index[j]==tw.index[j]);
						}
					}
					if (matches) {
						walker=tw;
					}
				}
			}
			if (walker==null) {
				walker=new TableWalker(tOID, tPoller.oids[0], tPoller.index,
					interval, this,session);
				tables.addElement(walker);
			}
			// The walker keeps a reference to the info, so its row list serves this poller too.
			pollerInfo=new TablePollingInfo(tPoller, cookie, walker);
			walker.addPoller((TablePollingInfo)pollerInfo);
		} else {
			pollerInfo=new AbstractPollingInfo(poller,cookie);
		}
		// During a round the info waits in addThese until the next wakeUp merges it; otherwise the
		// change is immediate and anyChanges forces a PDU rebuild.
		if (inProgress) {
			addThese.addElement(pollerInfo);
		} else {
			pollers.addElement(pollerInfo);
			anyChanges=true;
		}
		if (!inProgress) {
			// Only the first poller starts the timer; later adds join the running schedule.
			if (pollers.size()==1) {
				startSampling();
			}
		}
		if(log.isDebugEnabled()) {
			log.debug("Exit add");
		}
	}

	/**
	 *  Stop polling for poller.
	 *
	 *  Stops polling for the given poller.
	 *
	 *  @param	poller	the poller to be removed
	 */

	public synchronized void remove(AbstractSnmpPoller poller) {
		if(log.isDebugEnabled()) {
			log.debug("Enter remove");
		}
		boolean found=false;

		Enumeration pe=pollers.elements();
		while (!found && pe.hasMoreElements()) {
			AbstractPollingInfo pollingInfo=(AbstractPollingInfo)pe.nextElement();
			// Pollers are matched by equals, which a copy sent through the SnmpService meets.
			if (pollingInfo.poller.equals(poller)) {
				found=true;
				if (inProgress) {
					removeThese.addElement(pollingInfo);
				} else {
					pollers.removeElement(pollingInfo);
					anyChanges=true;
				}
				if (pollingInfo instanceof TablePollingInfo) {
					// Mark the info removed and detach it from its table walker;
					// the walker may still be in the middle of an SNMP walk.
					((TablePollingInfo)pollingInfo).removed=true;
					boolean done=false;
					for (int i=0; !done && i < tables.size(); i++) {
						TableWalker tw=(TableWalker)tables.elementAt(i);
						// Each walker whose poller list holds the info drops it.
						if (tw.pollers.contains(pollingInfo)) {
							tw.removePoller((TablePollingInfo)pollingInfo);
						}
					}
				}
			}
		}
		// A poller added during the current round is still in addThese and is dropped there
		// directly; anyChanges is not needed since it never reached pollers.
		if (!found) {
			Enumeration ae=addThese.elements();
			while(!found && ae.hasMoreElements())
			{
				AbstractPollingInfo pollingInfo=(AbstractPollingInfo)ae.nextElement();
				if (pollingInfo.poller.equals(poller))
				{
					found=true;
					addThese.removeElement(pollingInfo);
					if (pollingInfo instanceof TablePollingInfo) {
						((TablePollingInfo)pollingInfo).removed=true;
					}
				}
			}
		}
		// During a round a removed info stays in pollers until the next merge, so this only fires
		// when pollers was already empty; stopSampling then stops now or at the end of the round.
		if (pollers.size()==0) {
			stopSampling();
		}
		if(log.isDebugEnabled()) {
			log.debug("Exit remove()");
		}
	}

	public synchronized int count()
	{
		if(log.isDebugEnabled()) {
				log.debug("count() returned:"+(pollers.size()+addThese.size()-removeThese.size()));
		}
		// Net count including queued changes: with 3 in pollers, 1 queued to add and 1 queued to
		// remove it returns 3.
		return pollers.size()+addThese.size()-removeThese.size();
	}

	/**
	 *  Schedules the first wakeup.
	 */

	protected synchronized void startSampling() {
		if(log.isDebugEnabled()) {
			log.debug("Enter startSampling");
		}
		if(viaTimerPop) {
			// interval is widened to long before the arithmetic
			long intInMS=(long)interval;
			long timeNow=System.currentTimeMillis();
			// Delay to the next multiple of interval since the epoch: interval 60000 and timeNow
			// 125000 give 180000 - 125000 = 55000; a time exactly on a multiple gives 0.
			long next=(((timeNow+intInMS-1)/intInMS)*intInMS)-timeNow;
			long first;
			// The session's redshift staggers the first poll; when it is not below one interval, a
			// random offset in [0, interval) is used instead.
			if(session.redshift<interval) {
				first=next+(long)session.redshift;
			} else {
				first=next+(int)(interval*Math.random());
			}
			timer=TimerService.scheduleWakeUp((int)first, this);
			// nextWakeUpTime holds the absolute time of this first wakeup; each wakeUp advances it
			// from here.
			nextWakeUpTime=first+timeNow;
		}
		if(log.isDebugEnabled()) {
			log.debug("Exit startSampling");
		}
	}

	/**
	 *  Stops sampling on the next interval.
	 */

	protected synchronized void stopSampling()
	{
		if(log.isDebugEnabled()) {
			log.debug("Enter stopSampling");
		}
		// A running round is not cut short; the stopping flag is acted on at its end.
		if (inProgress)
		{
			stopping=true;
		}
		else
		{
			if(viaTimerPop) {
				TimerService.cancelWakeUp(timer);
				timer=null;
			}
		}
		if(log.isDebugEnabled()) {
			log.debug("Exit stopSampling");
		}
	}

	/**
	 *  Method to drive the sampling engine.
	 */

	public void wakeUp(Object cookie) {
		if(log.isDebugEnabled()) {
			log.debug("Enter wakeUp session for "+session.currentHostname);
		}
		// Actual start of the round, reported to SwadeohPollers beside the scheduled start.
		startTimestamp=System.currentTimeMillis();
		int walkers=0;
		boolean aWalkerHasntRunYet=false;
		// Reads pollers without the lock, checking each table walker for a completed first walk.
		for (int k=0; k < pollers.size(); k++) {
			AbstractPollingInfo pollingInfo=(AbstractPollingInfo)pollers.elementAt(k);
			if (pollingInfo instanceof TablePollingInfo) {
				TablePollingInfo tPollingInfo=(TablePollingInfo)pollingInfo;
				if (tPollingInfo.walker.doneOnce()==false) {
					aWalkerHasntRunYet=true;
				}
			}
		}
		if(wakeuplog.isDebugEnabled()) {
			wakeuplog.debug("walkersNotRun ="+aWalkerHasntRunYet);
		}
		// Until every table walker has finished its first walk there are no rows to poll. The
		// wakeup is retried in 900 ms without sending anything, and the schedule stays where it was.
		if (aWalkerHasntRunYet) {
			if(wakeuplog.isDebugEnabled()) {
				wakeuplog.debug("in walkersNotRun");
			}
			if(viaTimerPop) {
				int restart=900; // wait 900 ms before trying again
                if(wakeuplog.isDebugEnabled()) {
	                wakeuplog.debug("scheduled wakeup at " +restart);
	            }
				timer=TimerService.scheduleWakeUp(restart, this);
			}
			return;
		} else {
            // nextWakeUpTime is absolute milliseconds and moves one interval per round, so later
            // scheduling keeps to the interval grid.
            scheduledStartTimestamp=nextWakeUpTime;
            nextWakeUpTime=nextWakeUpTime+(long)interval;
			if(viaTimerPop) {
				// Pollers whose interval no longer equals this driver's are collected here and
				// re-added to the session after the lock is released.
				Vector removed=new Vector();
				if(wakeuplog.isDebugEnabled()) {
					wakeuplog.debug("Before synch on this");
				}
				synchronized (this) {
					inProgress=true;
					if(wakeuplog.isDebugEnabled()) {
						wakeuplog.debug("In progress");
					}
					// Queued adds and removes are applied first, so the rest of the round sees the
					// settled poller list.
					int pos=addThese.size();
					for (int k=0; k < pos; k++) {
						AbstractPollingInfo pollingInfo=(AbstractPollingInfo)addThese.elementAt(k);
						pollers.addElement(pollingInfo);
						anyChanges=true;
					}
					addThese.removeAllElements();
					pos=removeThese.size();
					for (int k=0; k < pos; k++) {
						AbstractPollingInfo pollingInfo=(AbstractPollingInfo)removeThese.elementAt(k);
						pollers.removeElement(pollingInfo);
						anyChanges=true;
					}
					removeThese.removeAllElements();
					for (int k=0; k < pollers.size(); k++) {
						AbstractPollingInfo pollingInfo=(AbstractPollingInfo)pollers.elementAt(k);
						if (pollingInfo.poller.interval.interval != interval)
						{
							// k is stepped back after removeElementAt so the element that shifted
							// into position k is not skipped.
							pollers.removeElementAt(k);
							removed.addElement(pollingInfo);
							anyChanges=true;
							k--;
						}
						else
						{
							if (pollingInfo instanceof TablePollingInfo) {
								TablePollingInfo tPollingInfo=(TablePollingInfo)pollingInfo;
								PrintStream trace = SnmpAPI.getTraceFile();
								if ( trace != null )
								trace.println("Polling Driver-<"+Thread.currentThread()+">- setting polling true notifying walker "+tPollingInfo.walker);
								// polling=true, set under the walker's monitor, marks the walker
								// as in use by this round until a later step sets it false and
								// notifies it.
								synchronized (tPollingInfo.walker) {
									tPollingInfo.walker.polling=true;
									if (tPollingInfo.anyChanges) {
										anyChanges=true;
									}
									if(wakeuplog.isDebugEnabled()) {
										wakeuplog.debug("tInfo.walker.doneOnce()="+tPollingInfo.walker.doneOnce()+ " for walker:"+tPollingInfo.walker);
									}
									if (!tPollingInfo.walker.doneOnce()) {
										walkers++;
									}
								}
							}
						}
					}
					// An empty list ends the round here; the branch below then releases nothing
					// and returns without sending or rescheduling.
					if (pollers.size() == 0)
					{
						if(wakeuplog.isDebugEnabled()) {
							wakeuplog.debug("pollers.size()=0 setting inProgress =false timer=null");
						}
						timer=null;
						inProgress=false;
					}
				}
				int pos=removed.size();
				for (int k=0; k < pos; k++)
				{
					AbstractPollingInfo pollingInfo=(AbstractPollingInfo)removed.elementAt(k);
					// Re-adding through the session hands the poller to whatever driver serves its
					// new interval; this runs outside the synchronized block.
					session.add(pollingInfo.poller, pollingInfo.cookie);
				}
				removed.removeAllElements();
			} else {
				if(wakeuplog.isDebugEnabled()) {
					wakeuplog.debug("Setting inProgress to true");
				}
				// Without a timer, only inProgress is set: queued changes and interval checks are
				// not applied on this path.
				inProgress=true;
			}
		}
		// Reached only when the poller list emptied: table walkers are released and nothing is
		// rescheduled.
		if (!inProgress) {
			if(wakeuplog.isDebugEnabled()) {
				wakeuplog.debug("Entered !inProgress block");
			}
			int pos=pollers.size();
			for (int k=0; k < pos; k++) {
				if (pollers.elementAt(k) instanceof TablePollingInfo) {
					TablePollingInfo tPollingInfo=(TablePollingInfo)pollers.elementAt(k);
					if(wakeuplog.isDebugEnabled()) {
						wakeuplog.debug("Pollind driver not in progress notifying waker "+tPollingInfo.walker+" before synch");
					}
					synchronized (tPollingInfo.walker) {
						tPollingInfo.walker.polling=false;
						tPollingInfo.walker.notify();
						if(wakeuplog.isDebugEnabled()) {
							wakeuplog.debug("in synch, walker notified");
						}
					}
				}
			}
			if(wakeuplog.isDebugEnabled()) {
				wakeuplog.debug("returning from wakeup out of !inProgress block");
			}
			return;
		}
		if (anyChanges) {
			if(wakeuplog.isDebugEnabled()) {
				wakeuplog.debug("Enter anyChanges block");
			}
			// Both maps are rebuilt from scratch; OIDs polled by several pollers collapse into one
			// request because the OIDs are the keys.
			mibvar.clear();
			ravbim.clear();
			int pos=pollers.size();
			for (int k=0; k < pos; k++) {
				AbstractPollingInfo pollingInfo=(AbstractPollingInfo)pollers.elementAt(k);
				if (pollingInfo instanceof PollingInfo) {
					SnmpPoller poller=(SnmpPoller)pollingInfo.poller;
					int numOids=poller.oids.length;

					for (int j=0; j < numOids; j++) {
						// GETNEXT on the OID just before the variable returns the variable itself.
						OID start=SnmpMetaPDU.getPreviousOID(poller.oids[j]);
						mibvar.put(poller.oids[j], start);
						ravbim.put(start, poller.oids[j]);
					}
				} else if (pollingInfo instanceof TablePollingInfo) {
					TablePollingInfo tPollingInfo=(TablePollingInfo)pollingInfo;
					TablePoller tPoller=(TablePoller)tPollingInfo.poller;
					int len=tPoller.oids[0].value.length;
					// Only the first getMaxRows rows of the walker are polled.
					int rows=tPollingInfo.walker.rows.size();
					int maxRows = tPoller.getMaxRows();
					if (rows > maxRows) {
						rows = maxRows;
					}
					for (int row=0; row < rows; row++)
					{
						OID rowOid=(OID)tPollingInfo.walker.rows.elementAt(row);
						// inst is the row's instance suffix after the first column OID; column
						// 1.3.6.1.2.1.2.2.1.1 of length 10 and row 1.3.6.1.2.1.2.2.1.1.7 give inst
						// {7}.
						int[] inst=new int[rowOid.value.length-len];
						for (int k2=0; k2 < inst.length; k2++)
						{
							inst[k2]=rowOid.value[len+k2];
						}
						// Each row OID is polled too, starting from the previous row, or for the
						// first row from the first column plus index; a row OID with no reply
						// later triggers a rescan.
						if (row >= 1) {
							OID start=(OID)tPollingInfo.walker.rows.elementAt(row-1);
							OID polled=(OID)tPollingInfo.walker.rows.elementAt(row);
							// containsKey keeps the first mapping when several pollers share a
							// table, so one poller's entries are not overwritten by another's.
							if(!mibvar.containsKey(polled)) {
								mibvar.put(polled, start);
							}
							if(!ravbim.containsKey(start)) {
								ravbim.put(start, polled);
							}
						} else {
							OID start=tPoller.oids[0].concatenate(tPoller.index);
							OID polled=(OID)tPollingInfo.walker.rows.elementAt(0);
							if(!mibvar.containsKey(polled)) {
								mibvar.put(polled, start);
							}
							if(!ravbim.containsKey(start)) {
								ravbim.put(start, polled);
							}
						}
						int len2=tPoller.oids.length;
						// Every column of the poller is requested for this row instance.
						for (int j2=0; j2 < len2; j2++) {
							OID polled=tPoller.oids[j2].concatenate(inst);
							OID start=SnmpMetaPDU.getPreviousOID(polled);
							if(!mibvar.containsKey(polled)) {
								mibvar.put(polled, start);
							}
							if(!ravbim.containsKey(start)) {
								ravbim.put(start,polled);
							}
						}
					}
					// With no row limit, one extra probe starts from the last row; its polled OID
					// ends in -1, which marks it in lastRow, so its reply is read as a possible
					// new row rather than a value.
					if (rows > 0 && maxRows == Integer.MAX_VALUE) {
						int[] dummy={-1};
						OID start=(OID)tPollingInfo.walker.rows.elementAt(tPollingInfo.walker.rows.size()-1);
						OID polled=tPoller.oids[0].concatenate(tPoller.index);
						polled=polled.concatenate(dummy);
						int index=tPollingInfo.walker.tableoid.value.length+1;
						// Copies the component at position tableoid length + 1 from the last row's
						// OID into the probe, so that the probe's prefix follows the last row's.
						polled.value[index]=start.value[index];
						if(!mibvar.containsKey(polled)) {
							mibvar.put(polled,start);
						}
						if(!ravbim.containsKey(start)) {
							ravbim.put(start, polled);
						}
					}
					// The table's current rows are now in the maps, so the info's own change flag
					// is cleared.
					tPollingInfo.anyChanges =false;
				}
			}
			if(wakeuplog.isDebugEnabled()) {
				wakeuplog.debug("Computing PDUs");
			}
			// Ceiling division: 45 OIDs give 1 + 44/20 = 3 PDUs, 20 give 1, and 0 give 1 + (-1)/20
			// = 1, with that slot left null.
			int count=1+(mibvar.size()-1)/VARBINDS_PER_PDU;
			getPDU=new SnmpPDU[count];
			getPDUber=new DatagramPacket[count];
			lastRow=new boolean[count][VARBINDS_PER_PDU];
			Enumeration e;
			// Starting vbcounter at the limit makes the first OID open PDU 0.
			int vbcounter=VARBINDS_PER_PDU;
			int pdunum=-1;
			for (e=mibvar.elements(); e.hasMoreElements(); )
			{
				OID start=(OID)e.nextElement();
				if ( vbcounter == VARBINDS_PER_PDU) {
					pdunum++;
					getPDU[pdunum]=session.makePDU();
					getPDU[pdunum].operation=SnmpPDU.GETNEXT;
					// The correlator is the PDU's index, which processPDUs uses to find the
					// request and its lastRow flags.
					getPDU[pdunum].correlator=pdunum;
					vbcounter=0;
				}

				getPDU[pdunum].addVarBind(start);

				OID polled=(OID)ravbim.get(start);
				// Only the probe built for unlimited tables ends in -1.
				int val=polled.value[polled.value.length-1];
				if (val == -1) {
					lastRow[pdunum][vbcounter]=true;
				}
				vbcounter++;
			}
			// With replay support, each PDU is encoded once here and the bytes are reused on every
			// send until the next rebuild.
			if ( session.canReplayMessages )
			for (int x=0; x<getPDU.length; x++)
			{
				if (getPDU[x]!=null)
				{
					getPDUber[x]=session.socket.encodeThePDU(session,getPDU[x],true);
				}
			}
		}

		// We've built the PDUs.
		pdusBuiltTimestamp=System.currentTimeMillis();
		// When no rebuild happened, the PDUs from the previous round are sent again unchanged.
		numOIDs=mibvar.size();

		// Reset the dirty flag in preparation for next scan
		anyChanges=false;
		int pos=0;
		// Non-null PDUs give the number of responses to wait for; this is zero when nothing is
		// polled.
		for (int x=0; x < getPDU.length; x++) {
			if ( getPDU[x]!=null) {
				pos++;
			}
		}
		// numPending counts down the number of responses to incoming PDUs
		numPending=pos;

		if(wakeuplog.isDebugEnabled()) {
			wakeuplog.debug("About to send "+numPending+" getNext PDUs");
		}

		// Hold onto numPending for reporting reasons
		numPDUs=numPending;
		// rq collects the responses of synchronous sends in order, for asyncProcessPDUs.
		Queue rq = new Queue(true);
		responses.clear();

		if ( session.canReplayMessages )
		{
			if (this.synchronousSend)
			{

				if(wakeuplog.isDebugEnabled()) {
					wakeuplog.debug("Send getNextPDUs synch (Replay)");
				}
				Queue rQ = new Queue(true);

				int max=getPDU.length;
				for (int i=0; i<max; i++)
				{
					if (getPDU[i]!=null)
					{
						// Each response is taken from rQ and moved to rq before the next request
						// goes out, so requests go one at a time.
						session.send(getPDU[i],getPDUber[i],rQ);
						rq.enqueue(rQ.dequeue());
					}
				}

				if(wakeuplog.isDebugEnabled()) {
					wakeuplog.debug("Calling asynchProcessPDUs (Replay)");
				}
				asyncProcessPDUs(rq);
			}
			else
			{
				if(wakeuplog.isDebugEnabled()) {
					wakeuplog.debug("Sending getNext PDUs asynch (Replay)");
				}
				// All PDUs go out in one call; each response comes back through handle_response.
				session.send(getPDU, getPDUber,this, null);
			}
		}
		else
		{
			if (this.synchronousSend)
			{

				if(wakeuplog.isDebugEnabled()) {
					wakeuplog.debug("Send getNextPDUs synch (NoReplay)");
				}
				int max=getPDU.length;
				for (int i=0; i<max; i++)
				{
					if (getPDU[i]!=null)
					{
						// Without a callback, send returns the response, which is queued and
						// processed after all sends.
						rq.enqueue(session.send(getPDU[i]));
					}
				}

				if(wakeuplog.isDebugEnabled()) {
					wakeuplog.debug("Calling asynchProcessPDUs (NoReplay)");
				}
				asyncProcessPDUs(rq);
			}
			else
			{
				if(wakeuplog.isDebugEnabled()) {
					wakeuplog.debug("Sending getNext PDUs asynch (NoReplay)");
				}
				int max=getPDU.length;
				for (int i=0; i<max; i++)
				{
					if (getPDU[i]!=null)
					{
						// Each response arrives later through handle_response, which runs
						// processPDUs.
						session.send(getPDU[i], this, null);
					}
				}
			}
		}
		// After asynchronous sends processPDUs reschedules once the last response is in; here only
		// synchronous rounds and rounds that sent nothing are. When stopping, the driver is dropped
		// from the session instead, and session.pollDrivers is cleared once it is empty.
		if ((synchronousSend||numPDUs==0)&&numPending==0&&pollers.size() != 0)
		{
			if(wakeuplog.isDebugEnabled()) {
				wakeuplog.debug("numPending==0 and pollers.size() !=0 is this because everything has timed out? stopping="+stopping);
			}
			if ( stopping )
			{
				if (viaTimerPop && session.pollDrivers!=null)
				{
					session.pollDrivers.remove(new Integer(this.interval));
				}
				pollers.removeAllElements();
				if(viaTimerPop) {
					if(wakeuplog.isDebugEnabled()) {
						wakeuplog.debug("Before synch are stopping about to null out pollDrivers for session");
					}
					synchronized(session)
					{
						if (session.pollDrivers!=null && session.pollDrivers.size()==0)
						{
							session.pollDrivers=null;
						}
					}
				}
				if(wakeuplog.isDebugEnabled()) {
					wakeuplog.debug("Returning from wakeup from (stopping) block");
				}
				return;
			}
			else
			{
				if(wakeuplog.isDebugEnabled()) {
					wakeuplog.debug("About to wakeup possibly blocked tablewalkers");
				}
				// Walkers are released here because no processPDUs call will reach them this
				// round.
				int size=pollers.size();
				for (int i=0; i < size; i++)
				{
					if (pollers.elementAt(i) instanceof TablePollingInfo)
					{
						TablePollingInfo tPI = (TablePollingInfo)pollers.elementAt(i);
						if(wakeuplog.isDebugEnabled()) {
							wakeuplog.debug("Polling driver not in progress- notifying walker "+tPI.walker+"before synch");
						}
						synchronized(tPI.walker)
						{
							tPI.walker.polling=false;
							tPI.walker.notify();
							if(wakeuplog.isDebugEnabled()) {
								wakeuplog.debug("Walker notified (after synch)");
							}
						}
					}
				}
				if(wakeuplog.isDebugEnabled()) {
					wakeuplog.debug("We've made it through. Lets reschedule ourselves");
				}
				if(viaTimerPop) {
					scheduleNextWakeUp();
				}
			}
		}
	}

	private void scheduleNextWakeUp() {
                    // Delay until the next grid slot. When the slot has passed, whole missed
                    // intervals are skipped and the wakeup fires at once: with interval 1000 and
                    // 2500 ms late, nextWakeUpTime moves by 2000 and next becomes 0.
                    int next=(int)(nextWakeUpTime-System.currentTimeMillis());
                    if(next<0)
                    {
                      next=-next;
                      while(next > interval)
                      {
                          nextWakeUpTime=nextWakeUpTime+(long)interval;
                          next=next-interval;
                      }
                      next=0;
                    }
                    if(wakeuplog.isDebugEnabled()) {
                        wakeuplog.debug("scheduled wakeup at " +next);
                    }
					timer=TimerService.scheduleWakeUp(next, this);
	}

	/**
	* Processes the responses queued by synchronous sends.
	*/
	void asyncProcessPDUs(Queue q) {
		// sent captures numPending before the loop because processPDUs decrements it per response.
		for (int i=0, sent=numPending;i<sent;i++) {
			SnmpPDU resp = (SnmpPDU) q.dequeue();
			processPDUs(resp);
		}
	}
        /**
          * called by the Core Poller mechanism to handle responses
          * to asynchronously issued queries to the agent
          */
	public void handle_response (int reqid,
				     SnmpMetaPDU rsp,
				     SnmpSession sess, Object callback_data)
	{
	    // Asynchronous replies take the same path as synchronous ones.
	    processPDUs((SnmpPDU) rsp);
	}

    /**
      * processPDUs
      * This method is also synchronized on the PollingDriver instance
      *
      *
      */

	private synchronized void processPDUs(SnmpPDU resp)
	{
         if(proPDUlog.isDebugEnabled()) {
		 	proPDUlog.debug("Enter processPDUs");
	     }
		SnmpVarBind vb;

		OID oid;
		Object value;
		SnmpPDU pdu;
		TablePollingInfo tPollingInfo;
		OID rowOid;
		boolean changed;
		SnmpPoller poller;
		TablePoller tPoller;
		TableWalker tableWalker;
		// Shared marker objects stored in place of values for unsupported and timed-out variables.
		Object NotSupported=SingleInstanceFactory.getInstance("ibm.nways.jdm.common.NotSupported");
		Object Timeout = SingleInstanceFactory.getInstance("ibm.nways.jdm.common.Timeout");
		Vector tableInfos=new Vector();
		// Table infos are listed up front for the table results step after the last response.
		for (int k=0; k < pollers.size(); k++)
		{
			AbstractPollingInfo pi=(AbstractPollingInfo)pollers.elementAt(k);
			if (pi instanceof TablePollingInfo) {
				tableInfos.addElement(pi);
			}
		}
		Vector changedOids=new Vector();

		int timeout=0;
		int pos=0;

		if(proPDUlog.isDebugEnabled()) {
			proPDUlog.debug("Process PDUs. numPending ="+numPending);
		}
		// Each call handles one response; the round's results are processed only when numPending
		// falls to zero.
		if (numPending > 0)
		{
			if (resp == null)
			{
				proPDUlog.error("Dequeue returned null. Returning");
				return;
			}
			if (resp.errorStatus==SnmpPDU.NOERROR)
			{
		       if (proPDUlog.isDebugEnabled()) {
		  	       proPDUlog.debug("rsp NOERROR processing");
		       }

			    pos = resp.varBindListSize();
				for (int k=0; k < pos; k++)
				{
					// Varbind k of the reply is paired with flag k of the request named by the
					// correlator.
					int corr=resp.correlator;
					if(!lastRow[corr][k])
					{
						vb=resp.varBindAt(k);
						oid = vb.get_oid();
						value = vb.get_value();
						// Values are stored under the OID the agent returned, which equals a
						// polled OID when the variable still exists.
						responses.put(oid,value);
					}
					else
					{
						// Probe is the -1 OID from ravbim. Components 0 to last-1 are compared,
						// leaving out the -1, so a reply within that prefix means a row beyond the
						// last known row exists, and its OID goes to changedOids.
						OID probe=getPDU[corr].varBindAt(k).get_oid();
						probe=(OID)ravbim.get(probe);
						OID returned=resp.varBindAt(k).get_oid();
						int last=probe.value.length-1;
						if (returned.value.length>=last) {
							boolean matches=true;
							for (int i=last-1; matches&&i >= 0; i--) {
								matches=(returned.value[i]==probe.value[i]);
							}
							if (matches) {
								changedOids.addElement(returned);
							}
						}
					}
				}
				// One decrement per reply, not per varbind.
				numPending--;
			}
			else if (resp.errorStatus != SnmpPDU.TIMEOUT && resp.errorStatus != SnmpPDU.SESSIONWHACKED && resp.errorIndex > 0)
			{

                if (proPDUlog.isDebugEnabled()) {
	           	   proPDUlog.debug("rsp other error");
	            }
				// When stopping, the error reply just counts as received.
				if ( stopping )
				{
					numPending--;
				}
				else
				{
					if (proPDUlog.isDebugEnabled()) {
						proPDUlog.debug("An error occured try to resend");
					}
					// The blamed varbind becomes NotSupported and anyChanges forces a rebuild next
					// round; the request is then resent with numPending unchanged, so the round
					// waits for the reply.
					anyChanges=true;
					pdu=getPDU[resp.correlator];
					vb=pdu.varBindAt(resp.errorIndex-1);
					oid=vb.get_oid();
					responses.put(oid,NotSupported);
					pdu.errorStatus=resp.errorStatus;
					pdu.errorIndex=resp.errorIndex;
					pdu.fix();
					int corr=resp.correlator;
					int len=VARBINDS_PER_PDU-1;
					// Flags after the blamed position move down one place: errorIndex 3 copies
					// flags 3 to 19 into 2 to 18.
					for (int i=resp.errorIndex-1;  i < len; i++) {
						lastRow[corr][i]=lastRow[corr][i+1];
					}
					session.send(pdu, this,null);
				}
			}
			else
			{
				if (proPDUlog.isDebugEnabled()) {
					proPDUlog.debug("rsp Error = Timeout, SessionWhacked or an error blaming no varbind");
				}
				// Every polled OID of the failed request gets the Timeout marker, found through
				// ravbim.
				pdu=getPDU[resp.correlator];
		       	pos=pdu.varBindListSize();
				for (int k=0; k < pos; k++) {
					vb=pdu.varBindAt(k);
					oid = vb.get_oid();
					value = (OID)ravbim.get(oid);
					responses.put(value, Timeout);
				}
				numPending--;
				// A whacked session stops sampling unless the session has just switched
				// destination.
				if (resp.errorStatus == SnmpPDU.SESSIONWHACKED) {
					if (!session.switchedDestination) {
						proPDUlog.error ("Session whacked stopping Sampling");
						stopSampling();
					}
				}
			}
		}
		if (numPending > 0)
		{
			if(log.isDebugEnabled()) {
			  log.debug("numPending >0 returning (and I don't know why");
			}
			return;
		}
		if (timeout >= 1)
		{
			synchronousSend = true;
			if (proPDUlog.isDebugEnabled()) {
				proPDUlog.debug("Changing polling mode for session to Synchronous - agent = "+session.primaryAddress );
			}
		}
		// After a completed round the switched-destination flag is cleared, so a later whacked
		// session stops sampling.
		session.switchedDestination = false;
		long pdusReceived=System.currentTimeMillis();
		long now=pdusReceived;
		if (proPDUlog.isDebugEnabled()) {
			proPDUlog.debug("Process table results");
		}
		pos=tableInfos.size();
		for (int k=0; k < pos; k++)
		{
			changed=false;
			tPollingInfo=(TablePollingInfo)tableInfos.elementAt(k);
			tPoller=(TablePoller)tPollingInfo.poller;
			// Ensure that all the varbinds that are supposed to be
			// instantiated are instantiated (ie. not returned as null or
			// timedout) otherwise rescan the table.
			int sz=tPollingInfo.walker.rows.size();
			for (int i=0; i< sz; i++)
			{
				if (responses.get(tPollingInfo.walker.rows.elementAt(i))==null)
				{
					changed=true;
				}
			}

			// The poller's own change flag is consumed here.
			if (tPoller.changed)
			{
				changed=true;
				tPoller.changed=false;
			}

			if (!changed)
			{
				// A new row found by a probe under this poller's column and index marks its table
				// for rescan; each matched OID is removed once used.
				oid=tPoller.oids[0].concatenate(tPoller.index);
				for (int k2=0; !changed&&k2 < changedOids.size(); k2++)
				{
					if (((OID)changedOids.elementAt(k2)).startsWith(oid))
					{
						changed=true;
						changedOids.removeElementAt(k2);
					}
				}
			}
			if (changed)
			{
				// rescan is acted on at the end of this method, after the pollers are served.
				tPollingInfo.walker.rescan=true;
			}
		}
		// Stopping detaches the driver before any values reach the pollers.
		if (this.stopping) {
			if (viaTimerPop && session.pollDrivers!=null) {
				session.pollDrivers.remove(new Integer(this.interval));
			}
			pollers.removeAllElements();

			return;
		}

		Serializable[] newRow,oldRow;
		Vector noSuchOids=null;
		int size=0;
		pos=pollers.size();
		for (int k=0; k<pos; k++)
		{
			AbstractPollingInfo pi=(AbstractPollingInfo)pollers.elementAt(k);
			if (pi instanceof PollingInfo)
			{
				PollingInfo pollingInfo = (PollingInfo)pi;
				poller=(SnmpPoller)pollingInfo.poller;
				int len=poller.oids.length;
				for (int j=0; j<len; j++)
				{
					// With keepOldValues, the previous round's value moves to oldValues before it
					// is replaced.
					if (poller.keepOldValues)
					{
						pollingInfo.oldValues[j] = pollingInfo.newValues[j];
					}

					value = responses.get(poller.oids[j]);
					if (value==null)
					{
						value=NotSupported;
						if (noSuchOids==null)
						{
							noSuchOids=new Vector();
						}
						noSuchOids.addElement(poller.oids[j]);
					}
					pollingInfo.newValues[j]=value;
				}
			}
			else if (pi instanceof TablePollingInfo)
			{
				tPollingInfo=(TablePollingInfo)pi;
				tableWalker=tPollingInfo.walker;
				tPoller=(TablePoller)tPollingInfo.poller;
				int len=tPoller.oids[0].value.length;
				int pos2=tableWalker.rows.size();
				for (int i=0; i < pos2; i++)
				{
					// newValues and oldValues hold one array per walker row, in the walker's row
					// order, with one slot per column.
					newRow = (Serializable[])tPollingInfo.newValues.elementAt(i);
					oldRow = (Serializable[])tPollingInfo.oldValues.elementAt(i);
					rowOid = (OID)tableWalker.rows.elementAt(i);
					int[] inst = new int[rowOid.value.length-len];
					for (int j=0; j < inst.length; j++) {
						inst[j]=rowOid.value[len+j];
					}
					int len2=tPoller.oids.length;
					for (int j=0; j<len2; j++)
					{
						if (tPoller.keepOldValues)
						{
							oldRow[j]=newRow[j];
						}
						// Values are looked up by column OID plus row instance, the same OIDs that
						// were placed in mibvar.
						oid=tPoller.oids[j].concatenate(inst);
						newRow[j]=(Serializable)responses.get(oid);
						if (newRow[j]==null) // var was not supported
						{
							newRow[j]=(Serializable)NotSupported;
							if (noSuchOids==null)
							{
								noSuchOids=new Vector();
							}
							noSuchOids.addElement(oid);
						}
					}
				}
			}
		}

		long dataExtracted=System.currentTimeMillis();
		size=0;
		long secondRound=System.currentTimeMillis();
		if (stopping) {
			if(proPDUlog.isDebugEnabled()) {
				proPDUlog.debug("In Stopping block");
			}
			if (viaTimerPop && session.pollDrivers!=null) {
				session.pollDrivers.remove(new Integer(this.interval));
			}
			pollers.removeAllElements();

			if(viaTimerPop) {
				synchronized(session)
				{
					if (session.pollDrivers!=null && session.pollDrivers.size()==0)
					{
						session.pollDrivers=null;
					}
				}
			}
			if(proPDUlog.isDebugEnabled()) {
				proPDUlog.debug("Returning from Stopping block");
			}
			return;
		}
		Vector pseudos=new Vector(); // will hold infos of PseudoPollers
		pos=pollers.size();
		for (int k=0; k<pos; k++)
		{
			AbstractPollingInfo pi=(AbstractPollingInfo)pollers.elementAt(k);
			// Pollers queued for removal during the round get no data.
			if (removeThese.contains(pi)) {
				// Removed pollers are skipped.
			} else if (pi instanceof PollingInfo)
			{
			   PollingInfo pI = (PollingInfo)pi;
			   SnmpPoller sP = (SnmpPoller)pI.poller;

				// Exceptions from one poller's callbacks are logged and do not stop the others.
				try {
					if (sP.prefilter!=null)
					{
						// prefilter runs first, filter decides whether action fires, and no filter
						// means it always fires.
						sP.prefilter.preHandle(pI.cookie,pI.newValues,pI.oldValues, now);
					}

					boolean fire=true;
					if (sP.filter!=null)
					{
						fire=sP.filter.evaluate(pI.cookie,pI.newValues,pI.oldValues, now);
					}

					if (fire && sP.action!=null)
					{
						sP.action.handle(pI.cookie,pI.newValues,pI.oldValues, now);
					}
				} catch (Exception e) {
					proPDUlog.error("Recovered from the following exception:"+ e, e);
				}
			}
			else if (pi instanceof TablePollingInfo)
			{
				tPollingInfo=(TablePollingInfo)pi;
				tPoller=(TablePoller)tPollingInfo.poller;
				try {
					if (tPoller.prefilter!=null)
					{
						tPoller.prefilter.preHandle(tPollingInfo.cookie,tPollingInfo.rowCookie,tPollingInfo.newValues,tPollingInfo.oldValues, now);
					}
					boolean fire=true;
					if (tPoller.filter!=null)
					{
						fire=tPoller.filter.evaluate(tPollingInfo.cookie,tPollingInfo.rowCookie,tPollingInfo.newValues,tPollingInfo.oldValues, now);
					}

					if (fire && tPoller.action!=null)
					{
						tPoller.action.handle(tPollingInfo.cookie,tPollingInfo.rowCookie,tPollingInfo.newValues,tPollingInfo.oldValues, now);
					}
				} catch (Exception e) {
					proPDUlog.error("Recovered from the following exception:"+ e, e);
				}
				if (log.isDebugEnabled()) {
					log.debug("Passed data to poller notifying (before synch)walker "+tPollingInfo.walker);
				}
				// Releases the walker for this round and wakes it if it waits on the driver's
				// monitor of the walker.
				synchronized(tPollingInfo.walker)
				{
					tPollingInfo.walker.polling=false;
					tPollingInfo.walker.notify();
					if (proPDUlog.isDebugEnabled()) {
						proPDUlog.debug("walker notified (in synch)");
					}
				}

			}
			else
			{
				// Infos of any other kind are treated as pseudo pollers, which get no values, only
				// notice that the interval ended.
				pseudos.addElement(pi);
			}
		}

		long pollersDone=System.currentTimeMillis();
		Vector swadeoh=new Vector(); // will hold infos of SwadeohPollers
		size=pseudos.size();
		for (int k=0; k < size; k++)
		{
			AbstractPollingInfo pi=(AbstractPollingInfo)pseudos.elementAt(k);
			PseudoPoller psP = (PseudoPoller)pi.poller;
			if (psP instanceof SwadeohPoller)
			{
				swadeoh.addElement(pi);
			}
			else
			{
				psP.action.intervalCompleted(pi.cookie,now);
			}
		}
		long pseudosDone=System.currentTimeMillis();
		int numDeviants=0;
		size=swadeoh.size();
		for (int k=0; k < size; k++)
		{
			AbstractPollingInfo pi=(AbstractPollingInfo)swadeoh.elementAt(k);
			SwadeohPoller sph = (SwadeohPoller)pi.poller;
			// Each SwadeohPoller gets the round's timing and counts before its intervalCompleted
			// call.
			sph.scheduledStartTime=scheduledStartTimestamp;
			sph.actualStartTime=startTimestamp;
			sph.pdusBuiltTime=pdusBuiltTimestamp;
			sph.pdusReceivedTime=pdusReceived;
			sph.dataExtractedTime=dataExtracted;
			sph.secondRoundTime=secondRound;
			sph.pollersDoneTime=pollersDone;
			sph.pseudosDoneTime=pseudosDone;
			sph.numOIDs=numOIDs;
			sph.numPDUs=numPDUs;
			sph.numDeviants=numDeviants;
			sph.action.intervalCompleted(pi.cookie,pseudosDone);
		}
		if (proPDUlog.isDebugEnabled()) {
			proPDUlog.debug("About to walk changed tables");
		}

		// Third round - walk tables if table changes occur
		pos=tables.size();
		for (int k=0; k<pos; k++)
		{
			tableWalker=(TableWalker)tables.elementAt(k);
			// Each flagged walker walks its table again, refreshing the row list that later
			// rebuilds use.
			if (tableWalker.rescan) {
				tableWalker.rescan=false;
				tableWalker.walkTheTable();
			}
		}
		// Asynchronous rounds reschedule here after the last response; synchronous rounds are
		// rescheduled by wakeUp once asyncProcessPDUs returns.
		if (viaTimerPop && !synchronousSend) {
			scheduleNextWakeUp();
		}
		if (proPDUlog.isDebugEnabled()) {
			proPDUlog.debug("Exit processPDUs");
		}
	}

}
