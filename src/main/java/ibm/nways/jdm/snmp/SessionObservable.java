package ibm.nways.jdm.snmp;

import java.util.Observable;

/**
 * Tells observers that the parameters of a session changed. Each observer gets the session as
 * the argument of its update call.
 */
public class SessionObservable extends Observable {

    public void parmsChanged(SnmpSession session) {
        setChanged();
        notifyObservers(session);
    }
}
