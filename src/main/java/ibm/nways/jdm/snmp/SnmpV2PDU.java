/*
 * Builds, BER-encodes and decodes SNMP version 2 community-based PDUs, including get-bulk requests
 * and trap or inform notifications. Encoding takes two passes: encode first adds up field lengths
 * from the varbind list outward to size one exact byte array, then writes the message header and
 * community and hands the same lengths to encode_V2_pdu. Decoding runs the other way: the
 * byte-array constructors call the static decode, which skips the outer sequence header and reads
 * version and community, then passes the remaining offset to decode_V2_pdu. The notification
 * accessors rely on the varbind order that the trap constructor sets up.
 */
package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.OID;
import ibm.nways.jdm.common.OctetString;
import ibm.nways.jdm.common.TimeTicks;

import java.io.Serializable;

public class SnmpV2PDU extends SnmpPDU implements Serializable
{
  /**
   * Used only when operation is GETBULK; on the wire these take the two integer slots that other
   * operations use for errorStatus and errorIndex.
   */
  public int nonRepeaters;
  public int maxRepetitions;

  /**
   * The sysUpTime.0 and snmpTrapOID.0 instance OIDs, which must be the first and second varbinds
   * of a version 2 trap or inform.
   */
  protected static OID sysUpTime = new OID("1.3.6.1.2.1.1.3.0");
  protected static OID snmpTrapOID = new OID("1.3.6.1.6.3.1.1.4.1.0");

  /**
   * A version value of 1 is how SNMPv2c is marked on the wire.
   */
  protected SnmpV2PDU()
  {
    version = 1;
  }

  protected SnmpV2PDU(SnmpV2PDU v2)
  {
    super(v2);
    version = 1;
  }

  /**
   * The two varbinds are added in a fixed order because get_notify_timestamp reads index 0 and
   * get_notify_id reads index 1.
   */
  protected SnmpV2PDU(OID oid, TimeTicks UpTime)
  {
    operation = V2_TRAP;
    version = 1;
    addVarBind(sysUpTime, UpTime); // valid vb
    addVarBind(snmpTrapOID, oid); //valid vb
  }

  /**
   * Uses no state of this instance; it always returns a new PDU.
   */
  public SnmpV2PDU makeTrap(OID oid, TimeTicks UpTime)
  {
    return new SnmpV2PDU(oid, UpTime);
  }

  /**
   * The PDU is built as a trap, so its varbinds are identical, and only the operation is then
   * switched to INFORM.
   */
  public SnmpV2PDU makeInform(OID oid, TimeTicks UpTime)
  {
    SnmpV2PDU inform = new SnmpV2PDU(oid, UpTime);
    inform.operation = INFORM;
    return inform;
  }

  /**
   * The PDU must be a trap or inform, hold at least two varbinds, and have sysUpTime as the OID of
   * the first one; otherwise this throws.
   */
  public TimeTicks get_notify_timestamp() throws SnmpNotNotificationException
  {

    if ((operation != V2_TRAP) && (operation != INFORM))
      throw new SnmpNotNotificationException("Notify Time Stamp only valid"+
                                             " on V2Trap or Inform");
    if (varBindListSize() < 2)
      throw new SnmpNotNotificationException("Invlaid V2 Trap/Inform - "+
                                             "2 varBinds are required");

    SnmpVarBind vb = varBindAt(0);
    if (sysUpTime.equals(vb.get_oid()) )
      return ((TimeTicks)vb.get_value());
    else
      throw new SnmpNotNotificationException("Invalid V2 Trap/Inform - "+
                                             "sysUpTime must be the first varBind");
  }

  public OID get_notify_id() throws SnmpNotNotificationException
  {
    if ((operation != V2_TRAP) && (operation != INFORM))
      throw new SnmpNotNotificationException("Notify Time Stamp only valid"+
                                             " on V2Trap or Inform");
    if (varBindListSize() < 2)
      throw new SnmpNotNotificationException("Invlaid V2 Trap/Inform - "+
                                             "2 varBinds are required");

    // Reads the second varbind, which must carry the snmpTrapOID OID.
    SnmpVarBind vb = varBindAt(1);
    if (snmpTrapOID.equals(vb.get_oid() ) )
      return ((OID)vb.get_value());
    else
      throw new SnmpNotNotificationException("Invalid V2 Trap/Inform -  "+
                                             "snmpTrapOID must be the first varBind");
  }

  /**
   * Copies the argument, not this instance, through the copy constructor.
   */
  public SnmpV2PDU clone(SnmpV2PDU pdu)
  {
    return new SnmpV2PDU(pdu);
  }

  /**
   * Passes -1 as the length, and decode hands that value on unchanged.
   */
  public SnmpV2PDU(byte[] bpdu) throws SnmpDecodeException // BER encoded V2 PDU
  {
    decode(this, bpdu, -1);
  }

  public SnmpV2PDU(byte[] bpdu, int len) throws SnmpDecodeException // BER encoded V2 PDU
  {
    decode(this, bpdu, len);
  }

  /**
   * Static, so it fills the instance passed in. If the first byte is not a sequence tag, the
   * header is not parsed and the buffer is decoded as if it began at the PDU. Any exception is
   * rethrown as SnmpDecodeException carrying its text.
   */
  private static void decode(SnmpV2PDU fakeThis, byte[] buf, int len) throws SnmpDecodeException
  {
    int offset = 0;
    try{
      if (SEQUENCE_TAG == buf[offset])   // decoding V2 message header
      {
        offset++;           // skip message type
        // Moves offset past the length field, using the byte count that SnmpBERlength.size
        // returns.
        offset += SnmpBERlength.size(buf, offset); //  and it's length

        if (INTEGER_TAG == buf[offset])  // version
        {
          // Assumes a one-byte length, so the value sits at offset+2: the bytes 02 01 01 give
          // version 1 and advance offset by 3.
          fakeThis.version = buf[offset+2];
          offset+=3;
        }
        else decodeError("SNMP V2 - Version must be tagged as an Integer",
                offset, buf, len);

        if (OCTET_TAG == buf[offset])   // community String
        {
          // The string starts at offset+2, just after the tag and a single length byte; nextField
          // then steps over the whole field.
          fakeThis.communityString = new OctetString(buf,offset+2,
                                           SnmpBERlength.decode(buf,offset+1));
          offset += nextField(buf,offset);
        }
        else decodeError("SNMP V2 -communityString must be tagged as "+
                          "an OctetString", offset, buf, len);
      }
      fakeThis.decode_V2_pdu(buf, offset, len);
    }
    catch (Exception e) {
      throw new SnmpDecodeException(e.toString());
    }
  }

  public String toString()
  {
    try {
      StringBuffer sbuf = new StringBuffer("Message :");
      sbuf.append(" version="+version);
      // The community is shown only when exposeSecurityInfo is set.
      if (SnmpV1API.exposeSecurityInfo) {
        if (communityString != null)
          sbuf.append(" communityString="+communityString.toDisplayString());
        else
          sbuf.append(" communityString="+"<value for V2 Session>");
      }

      // Get-bulk has no error fields, so its two bulk counts are printed in their place.
      if (operation != GETBULK) {
        sbuf.append("\n          errorStatus="+errorStatusString[errorStatus]);
        if (errorStatus != NOERROR)
          sbuf.append(" errorIndex="+errorIndex);
      }
      else {
        sbuf.append("\n          nonRepeaters="+nonRepeaters);
        sbuf.append(" maxRepetitions="+maxRepetitions);
      }
      sbuf.append("\n          operation="+operationString[operation]);
      sbuf.append(" requestId="+requestId);
      sbuf.append(" correlator="+correlator);
      sbuf.append("       "+varBindListToString());
      return sbuf.toString();
    }
    catch (Exception e) {
      // fall through to the fallback text
    }
    // Reached when any formatting step throws, for example when a status or operation value falls
    // outside its name table.
    return "Message cannot be formatted";
  }

  /**
   * Writes the PDU from offset and returns the offset just past the last byte. Every length
   * argument must match what encode computed, because the buffer was sized from those values.
   */
  protected int encode_V2_pdu(byte[] buf, int offset, int BERpdulen,
                              int reqidlen, int statuslen, int indexlen,
                              int BERvblen)
  {
    //////////////////////////////////////////////
    // encode pdu type
    buf[offset++] = opType[operation];
    // encode BER length of pdu
    offset = SnmpBERlength.encode(BERpdulen,buf,offset);
    // encode request id
    buf[offset++] = INTEGER_TAG;
    offset = SnmpBERlength.encode(reqidlen,buf,offset);
    // Records where the request id value bytes begin in the buffer.
    requestIdPos = offset;
    offset = encodeInt(reqidlen, requestId, buf, offset);
    // encode error status
    if (operation != GETBULK) {
      // encode error status
      buf[offset++] = INTEGER_TAG;
      offset = SnmpBERlength.encode(statuslen,buf,offset);
      offset = encodeInt(statuslen, errorStatus, buf, offset);
      // encode error index
      buf[offset++] = INTEGER_TAG;
      offset = SnmpBERlength.encode(indexlen,buf,offset);
      offset = encodeInt(indexlen, errorIndex, buf, offset);
    }
    else { // getbulk
      // encode nonRepeaters
      buf[offset++] = INTEGER_TAG;
      // For get-bulk, statuslen and indexlen are the encoded sizes of nonRepeaters and
      // maxRepetitions, as encode computes them.
      offset = SnmpBERlength.encode(statuslen,buf,offset);
      offset = encodeInt(statuslen,nonRepeaters,buf,offset);
      // encode maxRepetitions
      buf[offset++] = INTEGER_TAG;
      offset = SnmpBERlength.encode(indexlen,buf,offset);
      offset = encodeInt(indexlen,maxRepetitions,buf,offset);
    }

    //////////////////////////////////////////////
    // encode  varbindlist header
    buf[offset++] = SEQUENCE_TAG;
    offset = SnmpBERlength.encode(BERvblen,buf,offset);
    // encode varbinds
    loop:
    {
      int vbnum;
      vbnum = varBindList.size();
      SnmpVarBind vb;
      // An empty list leaves only the sequence header with length BERvblen.
      if (vbnum == 0)
        break loop;
      else if ((operation == GET) ||
               (operation == GETNEXT) ||
               (operation == GETBULK))
      {
        int fulllen,oidlen;
        for (int i=0;i<vbnum;i++)
        {
          buf[offset++] = SEQUENCE_TAG; // put out the sequence header type
          vb= (SnmpVarBind)varBindList.elementAt(i);        // extract varbind
          oidlen = vb.getOIDlength();
          // Request operations send no values, so each varbind is its OID followed by NULL. The 3
          // covers the OID tag plus the NULL tag and its zero length byte. An 8-byte OID with a
          // one-byte length field gives 8 + 3 + 1 = 12.
          fulllen = oidlen + 3 + SnmpBERlength.size(oidlen); // oid tag + null value
          offset = SnmpBERlength.encode(fulllen,buf,offset);
          // encode the OID
          offset = encode_oid(buf,offset,vb.oid,vb.oidBERlength);
          // put in the null
          buf[offset++] = NULL_TAG;
          buf[offset++] = 0x00;
        } // end vb for
        break loop;
      }
      else // encode variables with values
      {
        int fulllen;
        for (int i=0; i<vbnum; i++)
        {
          buf[offset++] = SEQUENCE_TAG; // put out a sequence header type
          vb= (SnmpVarBind)varBindList.elementAt(i); // extract varbind

          // Other operations carry values, so the varbind's own BER length covers both the OID and
          // the value.
          fulllen = vb.getBERlength();
          offset = SnmpBERlength.encode(fulllen,buf,offset);
          // encode the OID
          offset = encode_oid(buf,offset,vb.oid,vb.oidBERlength);
          // encode the value
          offset = encode_snmp_var(buf,offset,vb.variable, vb.varBERlength);
        } // end vb for
        break loop;
      }
    } // end varbind loop
    return offset;
  }

  /**
   * Computes the total size first, then fills a buffer of exactly that size. With no session it
   * uses this PDU's community; SET takes the session's set community, and any other operation
   * takes its get community.
   */
  public byte[] encode(SessionInfo sessionInfo) throws SnmpEncodeException
  {

    int bufsize,datalen,datal,bufp,reqidl; // lengths and buffer pointer
    int pdulen,msglen;

    OctetString communityName;
    if (sessionInfo == null) {
      communityName = communityString;
    }
    else if( operation == SET) {
      communityName = ((SessionInfoCommString)sessionInfo).setCommunityNameOctet;
    }
    else {
      communityName = ((SessionInfoCommString)sessionInfo).getCommunityNameOctet;
    }

    //////////////////////////////////////////
    //data length is  requestid + error? + errorIndex? + varBindList
    datalen = calculate_vb_length();
    // The varbind list content plus its one-byte tag and its length field.
    datal = datalen + 1 + SnmpBERlength.size(datalen);

    ///////////////////////////////////////////////////////////////////
    // determine pdu length
    pdulen = datal;
    // Each integer field adds 2 for its tag and a single length byte, plus its content; a request
    // id that needs 2 bytes adds 4.
    reqidl = intLength(requestId);
    pdulen += (2 + reqidl);  // 2=tag+len + reqID_len

    int statuslength,indexlength;
    if (operation != GETBULK)
    {
      statuslength = intLength(errorStatus);
      indexlength = intLength(errorIndex);
    }
    else {
      statuslength = intLength(nonRepeaters);
      indexlength = intLength(maxRepetitions);
    }

    // These two slots hold either errorStatus and errorIndex or the get-bulk counts, and they are
    // sized the same way as the request id.
    pdulen += (2+statuslength);
    pdulen += (2+indexlength);
    //////////////
    msglen = pdulen + (1 + SnmpBERlength.size(pdulen));  // 1 for header type

    // message length
    msglen += (2 + 1); // version = tag+len in enc & val = len in enc;
                       // and type is = int (0x02)
    msglen += (2 + communityName.value.length);
    ///////////////////////////////////////////////////////////////
    // total length including the message header
    bufsize = 0;
    // The whole message adds its sequence tag and length field on top of msglen.
    bufsize += (msglen + 1 + SnmpBERlength.size(msglen));

    ///////////////////////////////////////////////////////////////
    // encode the packet
    byte [] buf = new byte[bufsize];
    bufp = 0;

    // encode message header
    buf[bufp++] = SEQUENCE_TAG;
    bufp = SnmpBERlength.encode(msglen,buf,bufp);
    // encode version
    buf[bufp++] = INTEGER_TAG;
    // The version is always written as 1, whatever the version field holds.
    buf[bufp++] = 0x01;      // length is 1;
    buf[bufp++] = 0x01;      // value is 1
    // community name

    buf[bufp++] = OCTET_TAG;
    // The community bytes are copied one by one straight after their length field.
    bufp = SnmpBERlength.encode(communityName.value.length, buf, bufp);
    for (int i=0; i<communityName.value.length; i++)
      buf[bufp++] = communityName.value[i];

    // The lengths given here must be the ones used to size buf, or the writes would not line up
    // with the array's end.
    bufp = encode_V2_pdu(buf,bufp,
        pdulen,reqidl,statuslength,indexlength,datalen);
    return buf;
  }

  // decode PDU - decode V2 part of packet
  protected void decode_V2_pdu(byte[] buf, int offset, int len)
  {
    try{
      // Maps the PDU tag to an operation code; an unknown tag sets operation to 99.
      switch (buf[offset])
      {
        case GET_TAG:
          operation=GET;
          break;
        case GETNEXT_TAG:
          operation=GETNEXT;
          break;
        case RESPONSE_TAG:
          operation=RESPONSE;
          break;
        case SET_TAG:
          operation=SET;
          break;
        case GETBULK_TAG:
          operation=GETBULK;
          break;
        case INFORM_TAG:
          operation=INFORM;
          break;
        case V2_TRAP_TAG:
          operation=V2_TRAP;
          break;
        case REPORT_TAG:
          operation=REPORT;
          break;
        default:
          operation=99;
          break;
      }
      offset++;
      // Skips the PDU tag and its length field to reach the request id.
      offset += SnmpBERlength.size(buf,offset);
      //////////// Request ID
      if (INTEGER_TAG == buf[offset])   // requestID
      {
        requestId = decode_int(buf,offset);
        offset += nextField(buf,offset);
      }
      else decodeError("SNMP V2 - RequestID must be tagged as an Integer",
                        offset, buf, len);
      ////////////////////////////////////////
      // ErrorStatus/Non-Repeaters
      if (INTEGER_TAG == buf[offset])   // error
      {
        if (operation != GETBULK)
        {
          // Reads the status as one byte at offset+2, assuming a one-byte length.
          errorStatus = buf[offset+2];
          offset+=3;
        }
        else
        {
          // getbulk uses non-Repeaters
          if (buf[offset+1] == 1)  // single byte value
          {
            // A one-byte value is read directly; longer values go through decode_int and
            // nextField.
            nonRepeaters = buf[offset+2];
            offset+=3;
          }
          else
          {
            nonRepeaters = decode_int(buf,offset);
            offset += nextField(buf,offset);
          }

        }
      }
      else decodeError(
       "SNMP V2 - ErrorStatus/Non-Repeaters must be tagged as an Integer",
                        offset, buf, len);
      //////////////////////////////////////
      // Error Index/Max-Repeaters
      if (INTEGER_TAG == buf[offset])   // errorIndex
      {
        // The same slot holds errorIndex, or maxRepetitions for get-bulk, with a direct read when
        // the length byte is 1.
        if (  buf[offset+1] == 1) // single byte value
        {
          if (operation != GETBULK)
            errorIndex = buf[offset+2];
          else maxRepetitions = buf[offset+2];
          offset+=3;      // tag, len, data
        }
        else {
          if (operation != GETBULK)
            errorIndex = decode_int(buf,offset);
          else
            maxRepetitions = decode_int(buf,offset);
          offset += nextField(buf,offset);
        }
      }
      else
        decodeError(
       "SNMP V2 - ErrorIndex/Max-Repeaters must be tagged as an Integer",offset, buf, len);
      /////////// decode the varbindlist
      decode_varBindList(buf,offset,len);
    }
    catch (Exception e) {
      // Exceptions are printed and not rethrown, so the caller returns normally with whatever
      // fields were set before the failure.
      e.printStackTrace();
    }
  }
}
