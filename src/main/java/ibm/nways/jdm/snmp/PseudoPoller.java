package ibm.nways.jdm.snmp;

/**
 * Polls nothing itself: its action is told when each round of its interval has ended, after the
 * values of the other pollers of that interval were handed out.
 */
public class PseudoPoller extends AbstractSnmpPoller {

    public PseudoPollerAction action;

    public PseudoPoller(int interval, PseudoPollerAction action) {
        super(interval);
        this.action = action;
    }
}
