package ibm.nways.jdm.common;

import java.util.EventListener;

/**
 * Listens for a session's moves to another agent address.
 */
public interface AddressChangeListener extends EventListener {

    void ipAddressChanged(AddressChangeEvent event);
}
