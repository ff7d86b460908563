package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.Hex;
import ibm.nways.jdm.common.OID;
import ibm.nways.jdm.common.OctetString;

import java.io.Serializable;
import java.util.Vector;

/**
* The base for all PDUs.
*
* Holds the fields which are common to all PDUs, has definitions for
* pdu type constants, error constants, and methods to do various things to
* the pdu.
* SnmpPDU extends SnmpMetaPDU.
*
*/
public class SnmpPDU extends SnmpMetaPDU {

    /**
   * indicates no error status to return
   */
    public final static int NOERROR  = 0;
    /**
   * indicates variable binding list is too large
   */
    public final static int TOOBIG   = 1;
    /**
   * indicates specified variable does not exist
   */
    public final static int NOSUCHNAME  = 2;
    /**
   * indicates set attempted to invalid value
   */
    public final static int BADVALUE  = 3;
    /**
   * indicates set attempted on read only variable
   */
    public final static int READONLY  = 4;
    /**
   * indicates a general error was encountered
   */
    public final static int GENERR   = 5;

    public final static int NO_ACCESS  = 6;
    /**
   * indicates set attempted to invalid type
   */
    public final static int WRONG_TYPE  = 7;
    /**
   * indicates set attempted to invalid length
   */
    public final static int WRONG_LENGTH  = 8;
    /**
   * indicates set attempted, invalid encoding used
   */
    public final static int WRONG_ENCODING  = 9;
    /**
   * indicates set attempted, invalid value specified
   */
    public final static int WRONG_VALUE  = 10;
    /**
   * indicates variable can't be created
   */
    public final static int NO_CREATION  = 11;
    /**
   * indicate variable binding list is inconsistent with itself
   */
    public final static int INCONSIST_VAL  = 12;
    /**
   * indicates resource is unavailable
   */
    public final static int RESOURCE_UNAVAIL  = 13;
    /**
   * indicates commit failed
   */
    public final static int COMMIT_FAIL  = 14;
    /**
   * indicates undo failed
   */
    public final static int UNDO_FAIL  = 15;
    /**
   * indicates authentication failure on v2/v3 based message
   */
    public final static int AUTH_ERR  = 16;

    public final static int NOT_WRITEABLE  = 17;
    /**
   * indicates variable name is inconsistent
   */
    public final static int INCONSIS_NAME = 18;



    /**
    * RemoteSession Error Codes
    */
    public final static int TIMEOUT          = 100;
    public final static int SENDERROR        = 101;
    public final static int SESSIONWHACKED   = 102;
    public final static int DECODEERROR      = 103;


    /**
     * Indexed by error status value, so the order must match the constants 0 through 18. Codes 100
     * to 103 are not in this table.
     */
    protected final static String[] errorStatusString = {
            "Success",
            "Response PDU too big",
            "Variable does not exist",
            "Cannot modify variable, bad value",
            "Cannot modify object, read only",
            "Cannot perform operation, general error",
            "Cannot access variable, no access",
            "Cannot create/set variable, wrong type",
            "Cannot create/set variable, wrong length",
            "Cannot create/set variable, wrong encoding",
            "Cannot create/set variable, wrong value",
            "Cannot create variable, creation not allowed",
            "Cannot create/set variable, inconsistent value",
            "Cannot create/set variable, resource unavailable",
            "Cannot create/set variable, commit failed",
            "Cannot create/set variable, undo failed",
            "Cannot perform operation, authentication error",
            "Cannot create/set variable, not writeable",
            "Cannot create variable, inconsistent name"
    };

    /**
      * get operation type for SNMP V1 request
      */
    public final static int GET = 0;
    /**
    * getnext operation type for SNMP V1 request
    */
    public final static int GETNEXT = 1;
    /**
    * response to get or set operation.
    */
    public final static int GETRESPONSE = 2;
    /**
    * response to get or set operation.
    */
    public final static int RESPONSE = GETRESPONSE;
    /**
    * set operation type for SNMP V1 request
    */
    public final static int SET = 3;
    /**
    * getbulk operation type for SNMP V2/v3 request
    */
    public final static int GETBULK = 4;
    /**
    * inform operation
    */
    public final static int INFORM = 5;
    /**
    * v2 trap operation type
    */
    public final static int V2_TRAP = 6;
    /**
    * report operation informing management entity of trouble
    */
    public final static int REPORT  = 7;

    /**
     * Indexed by operation constant, so the order must match GET through REPORT. opType below uses
     * the same indexing. Tag 0xA4, the v1 Trap-PDU, has no operation constant here, so GETBULK at
     * index 4 maps to 0xA5.
     */
    protected final static String[] operationString = {
            "GET",
            "GETNEXT",
            "RESPONSE",
            "SET",
            "GETBULK",
            "INFORM",
            "V2 TRAP",
            "REPORT"
    };

    // context-specific, constructed BER tags for each operation
    protected final static byte[] opType = {GET_TAG,
                                            GETNEXT_TAG,
                                            RESPONSE_TAG,
                                            SET_TAG,
                                            GETBULK_TAG,
                                            INFORM_TAG,
                                            V2_TRAP_TAG,
                                            REPORT_TAG

    };
    /**
   * request identifier as defined in ISO 8824
   */
    public int requestId;

    /**
   * status of error
   */
    public int errorStatus;

    /**
   * index into variable binding list of where error occurred
   */
    public int errorIndex;


    /**
   * operation type for this PDU.
   */
    public int operation;

    /**
   * Unique correlator used to allow correlation of requests
   * and responses.
   */
    public int correlator;

    /**
   * Position of the request field within encoded PDU data.
   */
    protected int requestIdPos ;

    /**
   * get the string containing the error.
   *@param index  the index to get the error string for.
   */
    public  String getErrorString(int index) {
        // Returns null when index is at or past the end of the table.
        String ret =null;
        if (errorStatusString.length > index)
            ret = errorStatusString[index];
        return ret;
    }

    /**
   * main for test purposes.
   *@param argv  arguments if any, currently ignored..
   */
    public static void main(String[] argv) {
        SnmpPDU p = new SnmpPDU();

        p.requestId =99;
        p.errorStatus = NOERROR;
        p.operation = GET;

        p.addVarBind("1.3.3.4.5",new OctetString("This ia a string"));
        p.addVarBind("1.3.3",new OctetString("This toooooo"));
        p.addVarBind("1.3.18",new Integer(34));
        p.addVarBind("1.3.5",new OID("1.3.4.6.34"));
        p.addVarBind("1.3.0.0.2.1.1.2.3.4.5.6");
        p.addVarBind("1.3.0.0.2.2.3.4.5.6.7.8.9.0");
        p.addVarBind("1.3.0.0.2.2.2.2.2.2.34.1098");
        p.addVarBind("1.3.0.0.2.3.3.3.3.3.3.3.3.4");
        p.addVarBind("1.0.0.0.2.6.5.4.3.2.1");


        System.out.println(p.toString());

        SessionInfoCommString  sci=new SessionInfoCommString("public","public");

        try {
            System.out.println("Encoding the new way");
            byte[] tstPacket = p.encode(sci);
            dump(tstPacket);
        } catch (Exception ex2) {}

        System.out.println();

        long aa=System.currentTimeMillis();

        try {
            System.out.println("Encoding the new way");
            long a2=System.currentTimeMillis();
            for (int i=0;i<5000;i++)
                p.encode(sci);
            System.out.println("elapsed = " + (System.currentTimeMillis()-
                                             a2));
        } catch (Exception exc) {}

        System.out.println(p.toString());

        if (p != null)
            return;


        // test the equality methods.

        SnmpPDU p2 = new SnmpPDU(p);

        if (p.equals(p2) == true)
            System.out.println("identical PDUs are equal!");

        p.operation = SET;

        if (p.equals(p2) == false)
            System.out.println("different PDUs are different");

        p.operation = GET;
        p.addVarBind("1.3.18",new Integer(34));

        if (p.equals(p2) == false)
            System.out.println("different PDUs are different");

        System.out.println(p.toString());

        // test the add/remove of variables and so on.

        System.out.println("num varBinds is " + p.varBindListSize());
        System.out.println("first element is " + p.firstVarBind().toString());
        System.out.println("list is " + p.varBindListToString());

        int i;

        for (i=0;i<p.varBindListSize();i++)
            System.out.println(" element --- " + p.varBindAt(i).toString());


        // test the encode and decode mechanisms
        try {
            for (i=0;i<100;i++) {
                byte[] enc = p.encode(sci);

                p = new SnmpPDU(enc);

            }

            System.out.println(p.toString());
        } catch (Exception exc) {}


    }


    /**
     * Requests and responses are correlated by request id.
     */
    protected int getCorrelatorValue() {
        return requestId;
    }

    /**
       * Get the message id of a snmpv3 message.
       * Returns ((-1) if decode failed.)
       */
    protected static int getMessageId(byte[] enc) {
        // Walks the v3 header: outer SEQUENCE, then version INTEGER, then the header SEQUENCE
        // whose first INTEGER is the message id. Every mismatch ends in -1, including a
        // decodeError throw caught below.
        int idx=0;
        try {
            // if this is the Tag for a SEQUENCE
            if (SEQUENCE_TAG != enc[idx])
                return(-1);
            idx++;
            idx +=SnmpBERlength.size(enc,idx);

            // INTEGER tag of the version
            if (INTEGER_TAG == enc[idx]) {
                // Reads the version value two bytes past its tag, which assumes a one-byte length
                // field. idx += 3 then skips the tag, length and value.
                if (enc[idx+2] != 3) {
                    decodeError("MessageID only valid on V3 messages",idx,enc,-1);
                }
                idx +=3;
            } else {
                decodeError("Version required for SNMP messages",idx,enc,-1);
            }

            // now idx has to already have the SEQUENCE Tag in it.
            if (SEQUENCE_TAG != enc[idx])
                return(-1);
            idx++;
            idx +=SnmpBERlength.size(enc,idx);

            if (INTEGER_TAG != enc[idx]) {
                decodeError("MessageID is not tagged as an Integer",idx,enc,-1);
                return(-1);
            }

            return(decode_int(enc,idx));
        } catch (Exception e) {}


        return(-1);

    }

    /**
     * Prints 16 bytes per line. Hex digits are not zero-padded, so 0x0a prints as a.
     */
    private static void dump(byte[] enc) {
        for(int i=0;i<enc.length;i++)
        {
            if (i%16 == 0) System.out.println();
            System.out.print(Integer.toHexString(0xff&enc[i]) + " ");
        }
    }

    /**
   * Creates an empty PDU.
   */
    protected SnmpPDU() {
        super();
        this.requestId = 0;
        this.errorStatus = NOERROR;
        this.errorIndex = 0;
        this.operation = GET;
    }



    /**
   * Clone the PDU.
   * Use this rather than cloning on the base class.
   */
    public Object clone() {
        return new SnmpPDU(this);
    }


    /**
   * Use clone instead.
   */
    protected SnmpPDU(SnmpPDU pb) {
        super(pb);

        this.requestId = pb.requestId;
        this.errorStatus = pb.errorStatus;
        this.errorIndex = pb.errorIndex;
        this.operation = pb.operation;
    }

    /**
   * Creates a new PDU based on the supplied arguments.
   * Protected since only subclasses should be using this
   * constructor.
   */
    protected SnmpPDU(int rid, int v, String c, int opern, Vector l) {
        super(v,c,l);
        this.requestId = rid;
        this.errorStatus = NOERROR;
        this.errorIndex = 0;
        this.operation = opern;
    }


    /**
   * Create a snmp pdu object from raw encoded data.
   *
   * @param enc Encoded data to transform into a snmp pdu object.
   */
    public SnmpPDU(byte[] enc) throws SnmpDecodeException {
        super();
        decode(this, enc,-1);
    }


    /**
   * Create a snmp pdu object from raw encoded data.
   *
   *@param enc Encoded data to transform into a snmp pdu object.
   *@param dlen length of data bytes in the enc array.
   */
    public SnmpPDU(byte[] enc,int dlen) throws SnmpDecodeException {
        super();
        decode(this, enc,dlen);
    }

    /**
     * Reads a v1 or v2c message, or a bare PDU when the first byte is not a SEQUENCE tag. Any
     * failure reaches the caller as an SnmpDecodeException.
     */
    private static void decode(SnmpPDU pd, byte[] enc,int dlen) throws SnmpDecodeException {
        int idx=0;
        try {
            // if this is the Tag for a SEQUENCE
            if (SEQUENCE_TAG == enc[idx]) {
                idx++;
                idx +=SnmpBERlength.size(enc,idx);


                // INTEGER tag of the version
                if (INTEGER_TAG == enc[idx]) {
                    // Takes the version from the single value byte, assuming a one-byte INTEGER.
                    pd.version = (int)enc[idx+2];
                    idx +=3;
                } else {
                    decodeError("RequestID is not tagged as an Integer",idx,enc,dlen);
                }

                // OCTET STRING tag of the community name
                if (OCTET_TAG == enc[idx]) {
                    pd.communityString = new OctetString(enc,idx+2,SnmpBERlength.decode(enc,idx+1));
                    idx +=nextField(enc,idx);
                } else if (pd.version != 0) {
                    throw new SnmpWrongVersion("Version 1 PDU contains version : " +
                                               pd.version);
                } else {
                    decodeError("CommunityName is not tagged as an OctetString",idx,enc,
                                dlen);
                }

            }

            // Only the GET, GETNEXT, RESPONSE and SET tags are recognized. Every other tag,
            // including GETBULK, INFORM and trap tags, becomes REPORT.
            switch (enc[idx]) {
            case GET_TAG:
                pd.operation = GET;
                break;
            case GETNEXT_TAG:
                pd.operation = GETNEXT;
                break;
            case RESPONSE_TAG:
                pd.operation = RESPONSE;
                break;
            case SET_TAG:
                pd.operation = SET;
                break;
            default:
                pd.operation = REPORT;
            }


            idx++;
            idx +=SnmpBERlength.size(enc,idx);

            if (INTEGER_TAG == enc[idx]) {
                pd.requestId = decode_int(enc,idx);
                idx +=nextField(enc,idx);
            } else {
                decodeError("RequestID is not tagged as an Integer",idx,enc,dlen);
            }


            if (INTEGER_TAG == enc[idx]) {
                // Error status is taken as a single signed byte after a one-byte length.
                pd.errorStatus = (int)enc[idx+2];
                idx +=3;
            } else {
                decodeError("ErrorStatus is not tagged as an Integer",idx,enc,dlen);
            }

            if (INTEGER_TAG == enc[idx]) {
                // Short path for a one-byte index. Longer encodings go through decode_int.
                if ((int)enc[idx+1]==0x01) {
                    pd.errorIndex = (int)enc[idx+2];
                    idx +=3;
                } else {
                    pd.errorIndex = decode_int(enc,idx);
                    idx +=nextField(enc,idx);
                }
            } else {
                decodeError("ErrorIndex is not tagged as an Integer",idx,enc,dlen);
            }

            pd.decode_varBindList(enc,idx,dlen);

        } catch (Exception e) {
            throw new SnmpDecodeException(e.toString());
        }
    }


    protected void decode_varBindList(byte[] enc, int idx,int dlen) throws Exception {
        int range;

        // if this is the Tag for a SEQUENCE
        if (SEQUENCE_TAG == enc[idx]) {
            this.varBindList = new Vector();
            // range is the end of the whole list, computed from the list header before that header
            // is skipped.
            range = idx + nextField(enc,idx);
            idx++;
            idx +=SnmpBERlength.size(enc,idx);
        } else {
            decodeError("Var Bind List is not tagged as a Sequence",idx,enc,dlen);
            return;
        }

        // Each binding is SEQUENCE, then OID, then value. The binding's own length is skipped, not
        // checked, so position advances by the OID and value fields alone.
        while (idx < range) {
            // if there is not a sequence tag
            if (SEQUENCE_TAG != enc[idx]) {
                decodeError("Var Bind is not tagged as a Sequence",idx,enc,dlen);
                return;
            } else {
                // skip the sequence tag
                idx++;
                idx +=SnmpBERlength.size(enc,idx);
            }
            int[] oidValue = decode_OID(enc,idx);
            OID vbOid = new OID(oidValue,true);
            idx +=nextField(enc,idx);
            Serializable vbValue = decode_snmp_var(enc,idx);
            idx +=nextField(enc,idx);

            SnmpVarBind vb = new SnmpVarBind(vbOid,vbValue);
            this.varBindList.addElement(vb);
        }

        return;

    }


    /**
   * get the error status flag for this pdu.
   */

    public int get_error_status() {
        return this.errorStatus;
    }


    /**
   * set the error status flag for this pdu.
   *
   * @param es New error status flag to set.
   */

    public void set_error_status(int es) {
        this.errorStatus = es;
    }


    /**
   * get the error index value.
   */

    public int get_error_index() {
        return this.errorIndex;
    }


    /**
   * Set the error index value.
   *
   * @param ei New error index value to set.
   */

    public void set_error_index(int ei) {
        this.errorIndex = ei;
    }


    /**
   * Clear the error status before resending the PDU.
   */

    public void clear_error_status() {
        this.errorStatus = NOERROR;
    }


    /**
   * Clear the error index before resending the PDU.
   */

    public void clear_error_index() {
        this.errorIndex = 0;
    }


    /**
   * Get the requestID associated with this PDU.
   *
   * @return RequestID for the pdu.
   */

    public int get_request_id() {
        return this.requestId;
    }


    /**
   * Set the request id value associated with this PDU.
   *
   * @param id   The new request id to associate with this PDU.
   */

    public void set_request_id(int id) {
        this.requestId = id;
    }


    /**
   * Get the type of this PDU.
   *
   * @return   Type of this PDU.
   */

    public int get_type() {
        return this.operation;
    }


    /**
   * Set the type of this PDU.
   *
   * @param t   The type to associate with this PDU.
   */

    public void set_type(int t) {
        this.operation = t;
    }


    /**
   * Check if the PDU is valid (i.e., if it conforms to comm strings,
   * versions, etc.); currently always true.
   *
   */

    public boolean valid() {
        return true;
    }


    /**
   * Fix the 'offending' OID out of the PDU -- and
   * reset the related error status and error index variables.
   *
   */

    public void fix() {
        if (this.errorStatus == NOERROR)
            return;

        if (this.errorIndex != 0) { // the error index is 1-based
            // An index past the list removes nothing, but status and index are still cleared.
            if (this.errorIndex-1 < this.varBindList.size())
                this.varBindList.removeElementAt(this.errorIndex-1);

            this.errorStatus = NOERROR;
            this.errorIndex = 0;
        } else {
            // With index 0 no binding is blamed, so only the status is cleared.
            this.errorStatus = NOERROR;
        }

    }


    /**
   * Compares a PDU to this one to see if they are basically the same.
   *
   * @return Naturally, true if they are equal and false if they aren't :`}
   *
   * @param p1 PDU to check equality against.
   */

    public boolean equals(SnmpPDU p1) {
        // Error status and correlator are not compared. Taking an SnmpPDU parameter makes this an
        // overload of equals(Object), so collections and Object-typed calls do not use it.
        if (super.equals(p1) == false)
            return false;

        if (this.errorIndex != p1.errorIndex)
            return false;

        if (this.operation != p1.operation)
            return false;

        if (this.requestId != p1.requestId)
            return false;

        return true;
    }


    /**
   * Turns the error status number received into a printable English string.
   *
   * @param status The error status which you want an English string for.
   *
   * @return The It dude -- your status in English.
   */
    public static String getErrorStatusString(int status) {
        switch (status) {
        case TIMEOUT:
            return RemoteSessionResourceBundle.getLocalizedString("ibm.nways.jdm.timeout");
        case SENDERROR:
            return RemoteSessionResourceBundle.getLocalizedString("ibm.nways.jdm.senderror");
        case SESSIONWHACKED:
            return RemoteSessionResourceBundle.getLocalizedString("ibm.nways.jdm.sessionwhacked");
        case DECODEERROR:
            return RemoteSessionResourceBundle.getLocalizedString("ibm.nways.jdm.decodeerror");
        default:
            // Any other status outside 0 to 18 throws ArrayIndexOutOfBoundsException.
            return errorStatusString[status];
        }//switch
    }

    /**
   * Turns the error status flag received into a printable English string.
   *
   * @return The It dude -- your error status in English.
   */

    public String getErrorStatusString() {
        return getErrorStatusString(this.errorStatus);
    }


    /**
   * Turns the operation flag received into a printable English string.
   *
   * @return The It dude -- your operation in English.
   */

    public String getOperationString() {
        // An operation outside 0 to 7 throws ArrayIndexOutOfBoundsException.
        return operationString[this.operation];
    }


    /**
   * Returns a string describing what's in this pdu.
   *
   * @return Your PDU's string -- inside a nice big string container.
   */
    public String toString() {

        try {
            StringBuffer sb = new StringBuffer("Message :");
            sb.append(" version="+version);

            // The community string appears only when security info exposure is switched on.
            if (SnmpV1API.exposeSecurityInfo == true) {
                if (this.communityString!=null)
                    sb.append(" communityString="+
                              communityString.toDisplayString());
                else //communityString == null
                    sb.append(" communityString="+"<value for session>");
            }

            // Status values past the table, such as 100 to 103, print as plain numbers.
            if (this.errorStatus < this.errorStatusString.length)
                sb.append("\n          errorStatus="+
                          errorStatusString[this.errorStatus]);
            else
                sb.append("\n          errorStatus="+errorStatus);

            sb.append(" errorIndex="+this.errorIndex+" operation="+
                      this.operationString[this.operation] + " requestId="+
                      this.requestId+" correlator=" + this.correlator +
                      "\n          "
                     );

            sb.append(this.varBindListToString());

            return sb.toString();

        }

        catch (Exception exc) {
            exc.printStackTrace();
            return "Message cannot be formatted";
        }

    }


    /**
     * Returns the content length of the varbind list SEQUENCE: the sum of each binding's tag,
     * length field and content. encode sizes its array from this, so it must match what encode
     * writes.
     */
    public int calculate_vb_length() {
        int totlen = 0;
        int vbindcnt = this.varBindList.size();

        if (this.operation == GET || this.operation == GETNEXT) {
            for (int i=0;i<vbindcnt;i++) {
                int oidLen = ((SnmpVarBind)this.varBindList.elementAt(i)).
                           getOIDlength();

                // GET and GETNEXT send NULL values, so a binding holds the OID tag (1) plus the
                // NULL tag and length (2). With one-byte length fields and an 8-byte OID: dataLen
                // 11, myLen 12, binding total 14.
                int dataLen = oidLen + (1+1+1);
                int myLen = dataLen+SnmpBERlength.size(oidLen);
                totlen += myLen + SnmpBERlength.size(myLen)+1;

            }

            return totlen;

        }

        for (int i=0;i<vbindcnt;i++) {
            int octlen = ((SnmpVarBind)this.varBindList.elementAt(i)).
                         getBERlength();
            // Each binding adds its content length, its length field and one SEQUENCE tag byte.
            totlen += octlen + SnmpBERlength.size(octlen) + 1;
        }

        return totlen;
    }


    /**
   * Encode the PDU using its own community string.
   */
    public byte[] encode() throws SnmpEncodeException {
        return encode(null);
    }


    /**
   * this method will return, in raw SNMP format, the PDU.  <P>
   *
   * The raw form is what would be sent via
   * a socket to transmit the SNMP request.<P>
   *
   * Warning -- this  method has dependencies on its internal
   * framework -- and this method should probably be used with extreme
   * care if the PDU will not be sent out immediately --
   * or you'll hose yourself :`}.
   *
   * @param sv session info supplying the community name; if null the
   *           community string of the PDU is used.
   */

    public byte[] encode(SessionInfo sv) throws SnmpEncodeException {
        int community_name_len = 0;
        OctetString communityName = null;

        // SET uses the set community; every other operation uses the get community. sv must be a
        // SessionInfoCommString or the cast throws. With sv null, communityString must be
        // non-null.
        if (sv != null) {
            if (this.operation == SET)
                communityName = ((SessionInfoCommString)sv).setCommunityNameOctet;
            else
                communityName = ((SessionInfoCommString)sv).getCommunityNameOctet;
        } else {
            communityName = this.communityString;
        }

        // Lengths are built from the innermost field outward so the array can be allocated once at
        // its exact size.
        int specialBERlength = this.calculate_vb_length();

        // vbListTotalLength is the varbind list together with its SEQUENCE tag and length field.
        int vbListTotalLength = specialBERlength + (1 + SnmpBERlength.size(specialBERlength));
        int vbCount    = this.varBindList.size();

        int pduLength = vbListTotalLength;
        int reqLen = intLength(this.requestId);
        int erLen = intLength(this.errorStatus);
        int eiLen = intLength(this.errorIndex);

        // Each of the three INTEGERs adds its value bytes plus a tag and a one-byte length.
        pduLength += reqLen + erLen + eiLen + 2 + 2 + 2;

        // The PDU's length field holds this content length, taken before the PDU's own tag and
        // length are added.
        int pduLengthValue = pduLength;

        pduLength += 1 + SnmpBERlength.size(pduLength);

        /**
      * 3 added in for the version -
      */
        int snmpDataLength = pduLength + 3;


        community_name_len = communityName.value.length;

        // Message content is the version, the community TLV and the PDU. The outer SEQUENCE header
        // is added at allocation.
        int snmpMsgLength = snmpDataLength +
                            1+SnmpBERlength.size(community_name_len) +
                            community_name_len;

        // Logs when the community name needs a multi-byte length field. Encoding still proceeds.
        if (SnmpBERlength.size(community_name_len) != 1)
             System.out.println("CommunityNameLen != 1 -- actual is " + SnmpBERlength.size(community_name_len));

        byte[] a = new byte[snmpMsgLength+1+SnmpBERlength.size(snmpMsgLength)];

        a[0] = SEQUENCE_TAG;

        // SnmpBERlength.encode returns the next free index.
        int n = SnmpBERlength.encode(snmpMsgLength,a,1);

        /**
      * Now, we have to jam in the version (hardcoded as zero) @ a[pos] as an integer
      */
        a[n++]=INTEGER_TAG;
        a[n++]=1;
        a[n++]=0;
        a[n++] = OCTET_TAG;
        int n2 = SnmpBERlength.encode(communityName.value.length,a,n);

        for (int i=0;i<communityName.value.length;i++) {
            a[n2++] = communityName.value[i];
        }

        // The operation must be 0 to 7 to index opType.
        a[n2++] = opType[this.operation];

        n2 = SnmpBERlength.encode(pduLengthValue,a,n2);

        /**
      * Encode the requestID
      */
        a[n2++] = INTEGER_TAG;

        // request id length
        n2 = SnmpBERlength.encode(reqLen,a,n2);
        // requestIdPos marks the first request-id value byte in the array being built. Each encode
        // overwrites it, so it only applies to the latest buffer.
        requestIdPos = n2;
        n2 = encodeInt(reqLen,this.requestId,a,n2);

        /**
      * Encode the Error Status
      */
        a[n2++] = INTEGER_TAG;
        n2 = SnmpBERlength.encode(erLen,a,n2);
        n2 = encodeInt(erLen,this.errorStatus,a,n2);

        /**
      * Encode the Error Index
      */
        a[n2++] = INTEGER_TAG;
        n2 = SnmpBERlength.encode(eiLen,a,n2);
        n2 = encodeInt(eiLen,this.errorIndex,a,n2);


        a[n2++] = SEQUENCE_TAG;
        n2 = SnmpBERlength.encode(specialBERlength,a,n2);

        if ((this.operation == GET) || (this.operation == GETNEXT)) {
            for (int i=0;i<vbCount;i++) {
                a[n2++] = SEQUENCE_TAG;
                SnmpVarBind vb = ((SnmpVarBind)this.varBindList.elementAt(i));
                int oidLen = vb.getOIDlength();
                // This length must equal myLen in calculate_vb_length: OID tag, NULL tag and
                // length, OID bytes and OID length field.
                n2 = SnmpBERlength.encode(1+1+1 + oidLen + SnmpBERlength.size(oidLen),a,n2);
                n2 = encode_oid(a,n2,vb.oid,vb.oidBERlength);
                // NULL value: tag and zero length
                a[n2++] = NULL_TAG;
                a[n2++] = 0;
            }
        } else {
            for (int i=0;i<vbCount;i++) {
                a[n2++] = SEQUENCE_TAG;
                SnmpVarBind vb = ((SnmpVarBind)this.varBindList.elementAt(i));
                n2 = SnmpBERlength.encode(vb.getBERlength(),a,n2);
                n2 = encode_oid(a,n2,vb.oid,vb.oidBERlength);
                n2 = encode_snmp_var(a,n2,vb.variable,vb.varBERlength);
            }
        }

        return(a);
    }

    /**
     * Always throws. It first prints the whole buffer in hex, or only the first dlen bytes when
     * dlen is positive.
     */
    protected static void decodeError(String error,int location,byte[] data,int dlen)
    throws SnmpDecodeException {

        SnmpDecodeException sde = new SnmpDecodeException(error +
                                           " at location " + location +
                                           " - it contains " + Hex.toString(data[location])+
                                           " total PDU length = " + dlen);

        if (dlen > 0)
            System.out.println(Hex.toString(data,0,dlen));
        else
            System.out.println(Hex.toString(data));

        throw sde;
    }

}
