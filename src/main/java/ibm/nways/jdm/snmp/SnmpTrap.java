package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.Counter;
import ibm.nways.jdm.common.Gauge;
import ibm.nways.jdm.common.Hex;
import ibm.nways.jdm.common.IPAddress;
import ibm.nways.jdm.common.OID;
import ibm.nways.jdm.common.OctetString;
import ibm.nways.jdm.common.TimeTicks;

import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

/**
 * An SNMPv1 Trap-PDU (tag 0xA4). It encodes to a complete message with version, community and PDU.
 * It decodes either a complete message or a bare PDU that starts at the trap tag.
 */
public class SnmpTrap extends SnmpMetaPDU {

    /**
     * Generic trap codes for genericTrap.
     */
    public static final int COLDSTART     = 0;
    public static final int WARMSTART     = 1;
    public static final int LINKDOWN      = 2;
    public static final int LINKUP        = 3;
    public static final int AUTHENTICATIONFAILURE = 4;
    public static final int EGPNEIGHBORLOSS= 5;
    public static final int ENTERPRISESPECIFIC = 6;

    public static final byte TRAP_TAG = (byte) 0xA4;

    // trap specific information
    public OID enterprise;
    public IPAddress agentAddr;
    /**
     * senderAddr is neither encoded nor decoded, yet the copy constructor calls toString on it, so
     * it must be set before copying.
     */
    public IPAddress senderAddr;
    public int genericTrap = 0;
    public int specificTrap =0;
    public TimeTicks timeStamp;

    /**
     * Builds a sample trap, prints it, decodes its encoding again and sends it.
     */
    public static void main(String[] args) throws SnmpDecodeException {
        SnmpTrap trap = new SnmpTrap();
        trap.enterprise = new OID("1.2.3.4.5.6.7.8.9");
        trap.communityString = new OctetString("public", true);
        trap.agentAddr = new IPAddress("203.0.113.98");
        trap.genericTrap = LINKDOWN;
        trap.specificTrap = 3;
        trap.timeStamp = new TimeTicks(45L);
        trap.addVarBind("1.3.18", new Counter(34L));
        trap.addVarBind("1.3.18.1", new Counter(3L));
        trap.addVarBind("1.3.18.2", new Gauge(34L));
        trap.addVarBind("1.3.18.3", new Gauge(3L));
        trap.addVarBind("1.3.5", new OID("1.3.4.6.34"));
        trap.addVarBind("1.0.0.0.2");
        System.out.println(trap.toString());
        // encode never reads its argument, so null is accepted here.
        byte[] b = trap.encode(null);
        SnmpTrap decoded = new SnmpTrap(b);
        System.out.println(decoded.toString());
        System.out.println("num varBinds is " + decoded.varBindListSize());
        System.out.println("first element is " + decoded.firstVarBind().toString());
        for (int i = 0; i < decoded.varBindListSize(); i++) {
            System.out.println(" element --- " + decoded.varBindAt(i).toString());
        }
        try {
            InetAddress host = InetAddress.getByName("trap-receiver.example");
            DatagramSocket socket = new DatagramSocket();
            DatagramPacket packet = new DatagramPacket(b, b.length, host, 162);
            System.out.println("Sending fred");
            socket.send(packet);
            socket.close();
        } catch (Exception ex) {
            System.out.println("exception in packet stuff" + ex.toString());
        }
    }

    /**
     * Constructor for SnmpTrap
     */
    public SnmpTrap() {
	super();
	communityString=new OctetString("public");
        enterprise=null;
        agentAddr=null;
        senderAddr=null;
        genericTrap=0;
        specificTrap=0;
        timeStamp=null;
    }

    /**
     * Constructor for SnmpTrap
     */
    public SnmpTrap(SnmpTrap aTrap) {
	// A field that aTrap leaves null stays null in the copy.
	super(aTrap);
        enterprise=aTrap.enterprise == null ? null : new OID(aTrap.enterprise);
        agentAddr=aTrap.agentAddr == null ? null : new IPAddress(aTrap.agentAddr.toString());
        senderAddr=aTrap.senderAddr == null ? null : new IPAddress(aTrap.senderAddr.toString());
        genericTrap=aTrap.genericTrap;
        specificTrap=aTrap.specificTrap;
        timeStamp=aTrap.timeStamp == null ? null : new TimeTicks(aTrap.timeStamp.value);
    }

    /**
     * Constructor for SnmpTrap
     */
    public SnmpTrap(Vector aList) {
        super(aList);
	communityString=new OctetString("public");
        enterprise=null;
        agentAddr=null;
        genericTrap=0;
        specificTrap=0;
        timeStamp=null;
    }

    private static final String[] hexchar = {
	"0", "1", "2", "3", "4", "5", "6", "7", 
	"8", "9", "a", "b", "c", "d", "e", "f"
    };

    /**
     * Constructor for SnmpTrap
     */
    public SnmpTrap(byte[] buffer) throws SnmpDecodeException {
        // Decodes field by field and checks each tag before reading. Each read advances index past
        // tag, length and content.
        int index;

       //try to decode the buffer
        try {
            index = 0;

            // a full SNMP message starts with a SEQUENCE tag followed by version and community
            if (SEQUENCE_TAG == buffer[index]) {
                index++;

                // parse the entire length 
                index = index + SnmpBERlength.size(buffer, index);

                // get version
                if (INTEGER_TAG != buffer[index]) {
                    throw new Exception();
                }
                // The value is read right after the tag and a one-byte length, so only a
                // single-byte version is taken. The 3 skips tag, length and that byte.
                version = buffer[index + 2];
                index += 3;

                // get community string 
                if (OCTET_TAG != buffer[index]) {
                    throw new Exception();
                }
                // Content is taken from index + 2, directly after the tag and a single length
                // byte.
                communityString = new OctetString(buffer, index + 2, SnmpBERlength.decode(buffer, index + 1));
                index = index + nextField(buffer, index);
            }

            if (buffer[index] != TRAP_TAG) {
		System.out.println("Got bad trap buffer - not a trap tag :  " + Hex.toString(buffer));
		throw new Exception();
	    }
	    index++;
    
	    // index is at the trap PDU length, skip it to reach the enterprise oid
	    index = index + SnmpBERlength.size(buffer, index);

	    // first field is an OID for enterprise
	    if (OID_TAG != buffer[index]) {
		throw new Exception();
	    }
	    enterprise = new OID(decode_OID(buffer, index), true);

	    // index is now at the IPAddress element
	    index = index + nextField(buffer, index);

	    // second field is a 4 byte address
	    if (IPADDRESS_TAG != buffer[index]) {
		throw new Exception();
	    }
	    // The address bytes start after the IpAddress tag and one length byte.
	    agentAddr = new IPAddress(buffer, index + 2);

	    // index now at generic trap offset
	    index = index + nextField(buffer, index);

	    // third field is an int, taking 3 bytes when its length is 1
	    if (INTEGER_TAG != buffer[index]) { 
		throw new Exception();
	    }
  
	    if (buffer[index + 1] == 0x01) {
		// The byte is sign-extended, so a one-byte value from 0x80 to 0xFF comes out negative,
		// matching a two's-complement INTEGER.
		genericTrap = (int) buffer[index + 2];
		index = index + 3;
	    } else {
		genericTrap = decode_int(buffer, index);
		index = index + nextField(buffer, index);
	    }

	    // index now at specific trap offset
	    // fourth field is an int, taking 3 bytes when its length is 1
	    if (INTEGER_TAG != buffer[index]) { 
		throw new Exception();
	    }
  
	    if (buffer[index + 1] == 0x01) {
		specificTrap = (int) buffer[index + 2];
		index = index + 3;
	    } else {
		specificTrap = decode_int(buffer, index);
		index = index + nextField(buffer, index);
	    }

	    // index is now at timestamp
	    if (TIMETICKS_TAG != buffer[index]) {
		throw new Exception();
	    }
	    // The value is stored as a long.
	    timeStamp = new TimeTicks(decode_long(buffer, index));

	    // index is at varbindlist taglength
	    index = index + nextField(buffer, index);

	    // parse the varbindlist
  
	    if (SEQUENCE_TAG != buffer[index]) {
		throw new Exception();
	    }
	    varBindList = new Vector();
	    // End of the whole varbind list. It must lie past index and inside the buffer, or a bad
	    // length could run the loop off the array.
	    int endOfVariables = index + nextField(buffer, index);
	    if (endOfVariables <= index || endOfVariables > buffer.length) {
		throw new Exception();
	    }
	    index++;  // move to sub SEQUENCE
	    // Skips the list's length bytes, so index lands on the first varbind's SEQUENCE tag.
	    index = index + SnmpBERlength.size(buffer, index);

	    // variable index at end of varBindList
	    while (index < endOfVariables) {
		int varBindStart = index;
  
		if (SEQUENCE_TAG != buffer[index]) {
		    throw new Exception();
		}
		index++;  //move to OID 

		// get a fresh oid and varbind element
		index =  index + SnmpBERlength.size(buffer, index);
		int[] oidval = decode_OID(buffer, index);
		OID oid = new OID(oidval, true);
		// move to variable offset
		index = index + nextField(buffer, index);
		Serializable var = decode_snmp_var(buffer, index);
		index = index + nextField(buffer, index);
		// Each varbind must advance index and stay inside the list. This keeps the loop finite on
		// a malformed length.
		if (index <= varBindStart || index > endOfVariables) {
		    throw new Exception();
		}
		SnmpVarBind varbind = new SnmpVarBind(oid, var);
		varBindList.addElement(varbind);
	    }
  	} catch (Exception ex) {
            throw new SnmpDecodeException(ex.toString());
	}  
    }

    /**
     * This method is designed for debugging the PDU encoding
     */
    public String toString() {

        // enterprise, agentAddr and communityString must be non-null. A trap from the no-argument
        // constructor has enterprise null and throws here.
        StringBuffer tmpstr = new StringBuffer("Message :");

        tmpstr.append(" version=" + version + 
                      " communityString=" +  communityString.toDisplayString() + "\n          ");
        tmpstr.append("enterprise=" + enterprise.toString() + " agentAddr=" +
                      agentAddr.toString() + " genericTrap=" + genericTrap + "\n          ");

        tmpstr.append("specificTrap=" + specificTrap + " timeStamp=" + timeStamp + "\n          ");

        tmpstr.append(varBindListToString());

	return tmpstr.toString();
    }

    /**
     * This method is designed to build an Snmp Trap from the information that was used to
     * create it through the constructor (including the varbinds that were added).
     * The encode method is invoked by send to get the byte stream of data for the trap that
     * can be passed to a socket.
     */
    public byte[] encode(SessionInfo sInfo) {

        // All sizes are computed first, so the buffer can be allocated once at its exact length.
        // enterprise, agentAddr and timeStamp must be non-null.
        byte[] buffer;
        int offset = 0;

        // encode the varbinds
        int vb_count = varBindList.size();
        int total_vbl_size = 0;
        for (int i = 0; i < vb_count; i++) {
            int size = ((SnmpVarBind) varBindList.elementAt(i)).getBERlength();
            // Each varbind is wrapped in a SEQUENCE: tag + length bytes + content. For example, 12
            // content bytes with a one-byte length take 14.
            int part_size = size + 1 + SnmpBERlength.size(size);
            total_vbl_size += part_size;
        }
        
        // Content length of the list, written after the list tag further down. The header is added
        // to total_vbl_size only.
        int vbl_content_size = total_vbl_size;
        // set up variable bind header information
        total_vbl_size +=  1 +SnmpBERlength.size(total_vbl_size);
        
        int enterpriseoID_size = enterprise.getBERlength();

        int agentip_size=4;
      
        // get size of int elements
        int generic_int_size = intLength(genericTrap);

        int specific_int_size = intLength(specificTrap);

        // get the size of the time stamp
        int zeitstamp_size = SnmpVarBind.getLongLength(this.timeStamp.value);
        // set up the entire Pdu size
        int trap_size = total_vbl_size +  (2 + enterpriseoID_size) +
            + (2 + agentip_size)
            + (2 + generic_int_size)
            + (2 + specific_int_size)
            + (2 + zeitstamp_size);

        int pdu_size = trap_size;
        trap_size += 1 + SnmpBERlength.size(trap_size);
        // Version takes 3 bytes: tag, length 1 and value. The community takes a tag, one length
        // byte and its content.
        trap_size += 3; // version
        trap_size += 2 + communityString.value.length;

        int message_size = trap_size;
        trap_size += 1 + SnmpBERlength.size(trap_size);

        // Sizes and writes must agree exactly. Any drift overruns the array or leaves trailing
        // zero bytes.
        buffer = new byte[trap_size];

        // encode the message sequence
        buffer[offset++] = SEQUENCE_TAG;
        offset = SnmpBERlength.encode(message_size, buffer, offset);

        // encode the version 
        buffer[offset++] = INTEGER_TAG;
        buffer[offset++] = (byte) 1;        // length
        // The version byte is always 0 here, whatever the version field holds.
        buffer[offset++] = (byte) 0;        // version 1

        buffer[offset++] = OCTET_TAG;
        offset = SnmpBERlength.encode(communityString.value.length, buffer, offset);

        for (int i = 0; i < communityString.value.length; i++) { 
            buffer[offset++] =  communityString.value[i];
	}

	// encode the tag specific to trap 
	buffer[offset++] = TRAP_TAG;   

	// pdu_size excludes the trap tag and its own length bytes.
	offset = SnmpBERlength.encode(pdu_size, buffer, offset);

	// encode the enterprise oid    
	offset = encode_oid(buffer, offset, enterprise, enterpriseoID_size);

	//  encode the agent ip    
	offset = encodeIpAddressAndTag(agentAddr.getIpAddress(), buffer, offset);

	// Encode the generic trap ID	 
	buffer[offset++] = INTEGER_TAG;
	offset = SnmpBERlength.encode(generic_int_size, buffer, offset);
	offset = encodeInt(generic_int_size, genericTrap, buffer, offset);

	// encode the specific trap ID	 
	buffer[offset++] = INTEGER_TAG;
	offset = SnmpBERlength.encode(specific_int_size, buffer, offset);
	offset = encodeInt(specific_int_size, specificTrap, buffer, offset);
    
	// time stamp
	buffer[offset++] = TIMETICKS_TAG;

	offset = encode_long(buffer, offset, zeitstamp_size, this.timeStamp.value);
       
	// encode the variable bind list and its contents
	buffer[offset++] = SEQUENCE_TAG;
	// vbl_content_size excludes the list's own header.
	offset = SnmpBERlength.encode(vbl_content_size, buffer, offset);

	for (int i = 0; i < vb_count; i++) {

	    buffer[offset++] = SEQUENCE_TAG;
	    SnmpVarBind var = (SnmpVarBind) varBindList.elementAt(i);
	    offset = SnmpBERlength.encode(var.getBERlength(), buffer, offset);
	    offset = encode_oid(buffer, offset, var.oid, var.oidBERlength);
	    offset = encode_snmp_var(buffer, offset, var.variable, var.varBERlength);
        }
	return buffer;
    }



    /**
     * This method sets the time stamp parameter in the trap structure
     *
     * @param aTimeTicks time stamp value
     */
    public void set_notify_timestamp(TimeTicks aTimeTicks) {
        this.timeStamp = aTimeTicks;
    }

    /**
     * This method gets the current time stamp value from the trap structure
     *
     * @return time elapsed since last restart as timeTicks
     */
    public TimeTicks get_notify_timestamp() {
        return this.timeStamp;
    }

    /**
     * This method sets requested notification id in the trap structure
     *
     * @param new_value OID requested notification id, copied into the enterprise field
     */
    public void set_notify_id(OID new_value) {
	this.enterprise = new OID(new_value);
    }

    /**
     * This method gets the notification id which is stored in trap structure
     *
     * @return Object ENTERPRISE
     */
    public OID get_notify_id() {
      return enterprise;
    }


    /**
     * This method sets the enterprise attribute
     *
     * @param new_value OID providing product specific object group
     */
    public void set_notify_enterprise(OID new_value) {
      // Unlike set_notify_id, the caller's instance is stored, so later changes to it show in this
      // trap.
      this.enterprise = new_value;
    }


    /**
     * This method returns the enterprise object
     *
     * @return value of enterprise object (OID)
     */
    public OID get_notify_enterprise() {
        return enterprise;
    }

    /*
     * determine  trap type (trap generic or trap enterprise_specific ?
     */
    public boolean isTrapEnterpriseSpecific() {
        if (genericTrap == ENTERPRISESPECIFIC) {
            return (true);
        } else {
            return (false);
        }
    }

    public int get_generic_id() {
        return genericTrap;

    }

    public int get_specific_id() {
        return specificTrap;
    }

}
