package ibm.nways.jdm.snmp;

/**
 * A byte buffer with a working position (<code>index</code>) and the length of the data
 * it holds (<code>len</code>), used while an SNMPv3 message is built or taken apart.
 */
class SnmpMsgBuffer {
    byte[] buf;
    int index;
    int len;

    SnmpMsgBuffer(int size) {
        buf = new byte[size];
    }

    /** Wraps the array itself: changes made through the buffer are seen in it. */
    SnmpMsgBuffer(byte[] data) {
        buf = data;
        len = data.length;
    }
}
