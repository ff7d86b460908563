/*
 * Keeps a Vector of strings in ascending String.compareTo order by binary-search insertion, so the
 * list is sorted after each add and a string already present is not stored twice. Only calls whose
 * argument has static type String reach the sorted addElement; other overloads and insert methods
 * inherited from Vector bypass it. main fills one instance from a fixed list of names and prints
 * the result.
 */
package ibm.nways.jdm.common;

import java.io.Serializable;
import java.util.Vector;

public class AlphabeticVector extends java.util.Vector implements
        java.io.Serializable {

    /**
     * Compile-time constant false, so every trace print guarded by it is skipped.
     */
    private static final boolean debug = false;

    public AlphabeticVector() {
        super();
    }

    public AlphabeticVector(int initialCapacity) {
        super(initialCapacity);
    }

    public AlphabeticVector(int initialCapacity, int capacityIncrement) {
        super(initialCapacity, capacityIncrement);
    }

    /**
     * Inserts the string at its sorted position by binary search;
     * a string that is already present is not added again.
     */
    public void addElement(String obj) {
        // An empty vector has nothing to search, so the first string is simply appended.
        if (elementCount == 0) {
            super.addElement(obj);
        } else {
            // The search window runs from low to high, with high exclusive and low inclusive; i
            // starts at its midpoint, for example 1 for three elements.
            int high = elementCount;
            int low = 0;
            int i = (high - low) / 2;

            String thisString;
            boolean found = false;

            while (!found) {
                thisString = (String) elementAt(i);
                // Ordering is by UTF-16 code unit, so uppercase sorts before lowercase and
                // "NHRP-MIB" comes before "Nielsen". Every stored element must be a String or the
                // cast throws ClassCastException.
                int comp = obj.compareTo(thisString);

                if (debug) {
                    System.out.println(obj + " compared to " + thisString
                            + ": comp=" + comp + " low=" + low + " high="
                            + high + " i=" + i);
                }

                // Exits
                if (comp == 0) {
                    // Equal strings end the search with no insertion, which is how duplicates are
                    // dropped.
                    found = true;
                    if (debug) {
                        System.out.println("FINISHED 1");
                        System.out.println(elementAt(i));
                    }
                } else if (comp < 0) {
                    if (debug) {
                        System.out.println(obj + " is lower than " + thisString);
                    }
                    // i equals low only when the window has at most two slots. Since low only
                    // moves to indexes holding smaller strings, the new string belongs just before
                    // element i.
                    if (i == low) {
                        insertElementAt(obj, i);
                        found = true;
                        if (debug) {
                            System.out.println("FINISHED 2");
                        }
                    }
                    // Otherwise the string lies left of i, so i becomes the exclusive upper bound.
                    // The midpoint is recomputed as an offset from low.
                    high = i;
                    i = (high - low) / 2 + low;
                } else {
                    if (debug) {
                        System.out.println(obj + " is higher than "
                                + thisString);
                    }
                    if (i == low) {
                        // With i equal to low, element i is smaller and the next slot already
                        // holds a larger string or is the end. Example: adding "E" to [B, D, F]
                        // gives i=1 (greater), then i=2 (less), then i=1 equal to low, so it
                        // inserts at 2 and yields [B, D, E, F].
                        insertElementAt(obj, i + 1);
                        found = true;
                        if (debug) {
                            System.out.println("FINISHED 3");
                        }
                    }
                    // Element i is smaller, so it becomes the new inclusive lower bound; because
                    // high stays exclusive, the window shrinks each pass until i reaches low.
                    low = i;
                    i = (high - low) / 2 + low;
                }
            }
        }
    }

    /**
     * Exercises the sorted insert with unsorted input and prints the list in Vector's bracketed,
     * comma-separated form for checking by eye.
     */
    public static final void main(String[] args) {
        AlphabeticVector test = new AlphabeticVector();

        // Add elements to Vector
        test.addElement("SNA-SDLC-MIB");
        test.addElement("RFC1382-MIB");
        test.addElement("Nielsen");
        test.addElement("RFC1229-MIB");
        test.addElement("RFC1318-MIB");
        test.addElement("IBM-LES-BUS-MIB");
        test.addElement("IANAifType-MIB");
        test.addElement("XYLAN-ATM-MIB");
        test.addElement("RFC1230-MIB");
        test.addElement("SNA-LLC-MIB");
        test.addElement("RFC1233-MIB");
        test.addElement("TN3270E-RT-MIB");
        test.addElement("IBMESCON-MIB");
        test.addElement("DLSW-MIB-EXPERIMENTAL");
        test.addElement("RFC1304-MIB");
        test.addElement("XYLAN-MGMTSTN-MIB");
        test.addElement("IBMIROCDIALOUT-MIB");
        test.addElement("NWAYSMSS-MIB");
        test.addElement("BRS-MIB");

        test.addElement("IBM-BCM-MIB");
        test.addElement("RFC1285-MIB");
        test.addElement("TN3270E-MIB");
        test.addElement("RFC1289-phivMIB");
        test.addElement("IBM-APPN-DLUR-MIB");
        test.addElement("IBMIROCAUTH-MIB");
        test.addElement("RFC1243-MIB");
        test.addElement("IBM-LES-LECS-MIB");
        test.addElement("XYLAN-FRAME-RELAY-MIB");
        test.addElement("SNA-NAU-MIB");

        test.addElement("RFC1381-MIB");
        test.addElement("RFC1317-MIB");
        test.addElement("RFC1271-MIB");
        test.addElement("LAN-EMULATION-LES-MIB");
        test.addElement("IBM8229-MIB");
        test.addElement("PPP-LCP-MIB");
        test.addElement("SNMP-MPD-MIB");
        test.addElement("RFC1253-MIB");
        test.addElement("SNMP-VIEW-BASED-ACM-MIB");
        test.addElement("NHRP-MIB");

        test.addElement("RFC1232-MIB");
        test.addElement("IBMIROC-MIB");
        test.addElement("IBMBNA-MIB");
        test.addElement("LAN-EMULATION-CLIENT-MIB");
        test.addElement("IBMIROCRLAN-MIB");
        test.addElement("SNMPv2-SMI");
        test.addElement("LAN-EMULATION-BUS-MIB");
        test.addElement("PORT-MIB");
        test.addElement("MAU-MIB");
        test.addElement("SNMP-REPEATER-MIB");

        test.addElement("EtherLike-MIB");
        test.addElement("NV6000-MIB");
        test.addElement("ATM-MIB");
        test.addElement("RFC1269-MIB");
        test.addElement("IBM-ELAN-MIB");
        test.addElement("RFC1316-MIB");
        test.addElement("MIOX25-MIB");
        test.addElement("IPX");
        test.addElement("DLSW-MIB");
        test.addElement("FDDI-SMT73-MIB");

        test.addElement("IF-MIB");
        test.addElement("MSSSERVER8210-MIB");
        test.addElement("MSSSERVER8260-MIB");
        test.addElement("SNMP-FRAMEWORK-MIB");
        test.addElement("RFC1155-SMI");
        test.addElement("XYLAN-BASE-MIB");
        test.addElement("XYLAN-VLAN-MIB");
        test.addElement("RFC1231-MIB");
        test.addElement("IBM-6611-APPN-MIB");
        test.addElement("TOKEN-RING-RMON-MIB");

        test.addElement("RIPSAP");
        test.addElement("XYLAN-IPX-MIB");
        test.addElement("SYSAPPL-MIB");
        test.addElement("RFC1389-MIB");
        test.addElement("RFC1213-MIB");
        test.addElement("MSSCOMMON-MIB");
        test.addElement("IBM-LAN-EMULATION-EXTENSION-MIB");
        test.addElement("PROTEON-MIB");
        test.addElement("LAN-EMULATION-ELAN-MIB");
        test.addElement("SOURCE-ROUTING-MIB");

        test.addElement("HOST-RESOURCES-MIB");
        test.addElement("CHASSIS-MIB");
        test.addElement("SNMPv2-TC-v1");
        test.addElement("BRIDGE-MIB");
        test.addElement("SNMPv2-TC");
        test.addElement("RFC1354-MIB");
        test.addElement("SNMP-USER-BASED-SM-MIB");
        test.addElement("BGP4-MIB");
        test.addElement("TOKENRING-MIB");
        test.addElement("XYLAN-WSM-MIB");

        test.addElement("IBM-HPR-MIB");
        test.addElement("RFC1158-MIB");
        test.addElement("RFC1315-MIB");

        // Dump out Vector
        System.out.println("Final list: " + test.toString());
    } // main

}
