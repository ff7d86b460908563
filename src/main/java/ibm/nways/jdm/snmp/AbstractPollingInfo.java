package ibm.nways.jdm.snmp;

/**
 * What a PollingDriver keeps for each poller added to it: the poller and the cookie it was added
 * with. Pollers with no values of their own (PseudoPollers) need no more.
 */
class AbstractPollingInfo {

    AbstractSnmpPoller poller;
    Object cookie;

    AbstractPollingInfo(AbstractSnmpPoller poller, Object cookie) {
        this.poller = poller;
        this.cookie = cookie;
    }
}
