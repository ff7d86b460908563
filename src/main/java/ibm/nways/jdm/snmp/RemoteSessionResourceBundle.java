/*
 * Maps the error keys a RemoteSession can report to English texts; getLocalizedString looks a key
 * up through the standard ResourceBundle mechanism, by this class's name.
 */
package ibm.nways.jdm.snmp;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Texts of the errors a RemoteSession can report.
 */
public class RemoteSessionResourceBundle extends ListResourceBundle {

    private static final Object[][] contents = {
        { "ibm.nways.jdm.socket_error", "The SNMP socket could not be opened." },
        { "ibm.nways.jdm.unknown_host", "The host name or address is unknown." },
        { "ibm.nways.jdm.timeout", "The agent did not answer in time." },
        { "ibm.nways.jdm.senderror", "The request could not be sent." },
        { "ibm.nways.jdm.sessionwhacked", "The session was closed." },
        { "ibm.nways.jdm.decodeerror", "The agent's answer could not be decoded." }
    };

    protected Object[][] getContents() {
        return contents;
    }

    public static String getLocalizedString(String key) {
        // getBundle chooses a locale-specific bundle of this name when one exists, else this one;
        // getString throws MissingResourceException for a key not in the table.
        return ResourceBundle.getBundle(RemoteSessionResourceBundle.class.getName()).getString(key);
    }
}
