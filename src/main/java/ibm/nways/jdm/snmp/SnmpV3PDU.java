/*
 * Builds and parses SNMPv3 messages on top of the version 2 PDU fields inherited from SnmpV2PDU.
 * encode first works out every BER length from the innermost field outwards. Then, holding the
 * lock on the session's security data, it writes the header and the scoped PDU, either in the
 * clear or as an encrypted octet string, and adds a MAC when the session's auth flag is set. The
 * byte-array constructors run decode, which reads the message in the same order. decode checks the
 * security parameters against the local engine for reportable messages and against the session for
 * responses, decrypts if needed and hands the inner PDU to decode_V2_pdu. A decoded REPORT whose
 * first varbind OID equals notInTimeWindows resets the session's timers from the sender's values.
 */
package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.Hex;
import ibm.nways.jdm.common.OID;
import ibm.nways.jdm.common.OctetString;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Vector;

public class SnmpV3PDU extends SnmpV2PDU
        implements Serializable {

    /**
     * OIDs compared with the first varbind of a decoded REPORT; only a match on notInTimeWindows
     * changes state, the others are just logged.
     */
    private static final OID unsupportedSecLevels = new OID("1.3.6.1.6.3.15.1.1.1.0");
    private static final OID notInTimeWindows = new OID("1.3.6.1.6.3.15.1.1.2.0");
    private static final OID unknownUserNames = new OID("1.3.6.1.6.3.15.1.1.3.0");
    private static final OID unknownEngineIDs = new OID("1.3.6.1.6.3.15.1.1.4.0");
    private static final OID wrongDigests = new OID("1.3.6.1.6.3.15.1.1.5.0");
    private static final OID decryptionErrors = new OID("1.3.6.1.6.3.15.1.1.6.0");

    /**
     * Class bits of a BER tag byte; they are ORed with a number to form the tags below, e.g.
     * ASN_APPLICATION | 1 gives 0x41 for SNMP_SYNTAX_CNTR32.
     */
    protected static final byte ASN_UNIVERSAL = (byte) 0x00;
    protected static final byte ASN_APPLICATION = (byte) 0x40;
    protected static final byte ASN_CONTEXT = (byte) 0x80;
    protected static final byte ASN_PRIVATE = (byte) 0xC0;

    /**
     * Bit that separates primitive (0x00) from constructed (0x20) encodings.
     */
    protected static final byte ASN_PRIMITIVE = (byte) 0x00;
    protected static final byte ASN_CONSTRUCTOR = (byte) 0x20;

    protected static final byte SNMP_SYNTAX_INT = (byte) 2;
    protected static final byte SNMP_SYNTAX_BITS = (byte) 3;
    protected static final byte SNMP_SYNTAX_OCTETS = (byte) 4;
    protected static final byte SNMP_SYNTAX_NULL = (byte) 5;
    protected static final byte SNMP_SYNTAX_OID = (byte) 6;

    protected static final byte SNMP_SYNTAX_INT32 = (byte) 2;
    protected static final byte SNMP_SYNTAX_IPADDR = (byte) (ASN_APPLICATION | 0);
    protected static final byte SNMP_SYNTAX_CNTR32 = (byte) (ASN_APPLICATION | 1);
    protected static final byte SNMP_SYNTAX_GAUGE32 = (byte) (ASN_APPLICATION | 2);
    protected static final byte SNMP_SYNTAX_TIMETICKS = (byte) (ASN_APPLICATION | 3);
    protected static final byte SNMP_SYNTAX_OPAQUE = (byte) (ASN_APPLICATION | 4);

    protected static final byte SNMP_SYNTAX_CNTR64 = (byte) (ASN_APPLICATION | 6);
    protected static final byte SNMP_SYNTAX_UINT32 = (byte) (ASN_APPLICATION | 7);

    /**
     * ASN_CONTEXT | ASN_PRIMITIVE | n yields the tag bytes 0x80, 0x81 and 0x82 for these three
     * exception values.
     */
    public static final byte SNMP_SYNTAX_NOSUCHOBJECT = (byte) (ASN_CONTEXT | ASN_PRIMITIVE | 0x0);
    public static final byte SNMP_SYNTAX_NOSUCHINSTANCE = (byte) (ASN_CONTEXT | ASN_PRIMITIVE | 0x1);
    public static final byte SNMP_SYNTAX_ENDOFMIBVIEW = (byte) (ASN_CONTEXT | ASN_PRIMITIVE | 0x2);

    /**
     * Zero means unset: encode replaces it with requestId before writing, and getCorrelatorValue
     * returns it.
     */
    public int msgID;
    /**
     * Written as the msgMaxSize INTEGER of the header and overwritten by decode.
     */
    public int msgMaxSize;
    /**
     * Filled by decode; encode_header falls back to it only when no security data is passed in.
     */
    public SnmpV3SecParams msgSecurityParameters = null;
    /**
     * Set by decode from the scoped PDU; encode takes the engine ID from the session instead.
     */
    public OctetString contextEngineID;

    /**
     * Byte-for-byte equality; null on either side yields false, so two null arrays do not match
     * and decode treats a missing engine ID as unknown.
     */
    boolean matchByte(byte[] b1, byte[] b2) {
        if (b1 == null || b2 == null) {
            return false;
        } else {
            if (b1.length != b2.length) {
                return false;
            }
            for (int i = 0; i < b1.length; i++) {
                if (b1[i] != b2[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Defaults: msgID 0 lets encode pick up requestId, and msgMaxSize starts at 1492.
     */
    protected SnmpV3PDU() {
        msgID = 0;
        msgMaxSize = 1492;
    }

    /**
     * Same defaults, with the supplied varbind list taken by reference.
     */
    protected SnmpV3PDU(Vector varBinds) {
        msgID = 0;
        msgMaxSize = 1492;
        varBindList = varBinds;
    }

    /**
     * Stores msgID, msgMaxSize and the varbind list; flags, security model and engine values used
     * on the wire come from the session passed to encode.
     */
    protected SnmpV3PDU(int msgID, int msgMaxSize, byte msgFlags, int msgSecurityModel,
            OctetString contextEngineID, OctetString contextEngineBoots, OctetString contextEngineTime,
            Vector varBinds) {
        this.msgID = msgID;
        this.msgMaxSize = msgMaxSize;
        varBindList = varBinds;
    }

    /**
     * Copies through SnmpV2PDU's copy constructor, then assigns the V3 fields, so the security
     * parameters and engine ID objects are shared with the source rather than duplicated.
     */
    protected SnmpV3PDU(SnmpV3PDU pdu) {
        super(pdu);
        this.msgID = pdu.msgID;
        this.msgMaxSize = pdu.msgMaxSize;
        this.msgSecurityParameters = pdu.msgSecurityParameters;
        this.contextEngineID = pdu.contextEngineID;
    }

    /**
     * Returns a new PDU built from the argument, not from this object; pdu.clone(pdu) copies pdu.
     */
    public SnmpV3PDU clone(SnmpV3PDU copy) {
        return new SnmpV3PDU(copy);
    }

    /**
     * Produces a header line followed by one line per varbind; a TIMEOUT status stops the text
     * right after msgID.
     */
    public String toString() {
        StringBuffer ret = new StringBuffer("Version = 3 ");
        ret.append("operation=" + operationString[operation]);
        ret.append(" msgID=" + msgID);
        if (errorStatus == TIMEOUT) {
            ret.append(", TIMEOUT");
        } else {
            ret.append(" maxMsgSize=" + msgMaxSize);
            // Security parameters are shown only when SnmpAPI.exposeSecurityInfo is set.
            if (SnmpAPI.exposeSecurityInfo) {
                if (msgSecurityParameters != null) {
                    ret.append("SecParams:");
                    ret.append(msgSecurityParameters.toString());
                }
            }
            ret.append(" requestId=" + requestId);
            ret.append(" correlator=" + correlator);
            // For GETBULK, nonRepeaters and maxRepetitions occupy the positions that encode uses
            // for error status and index, so they are printed instead.
            if (operation == GETBULK) {
                ret.append("non repeaters = " + nonRepeaters);
                ret.append(" , maxRepetitions = " + maxRepetitions);
            } else {
                // An errorStatus outside errorStatusString's range throws here, and the raw number
                // is printed instead.
                try {
                    ret.append("error status = " + errorStatusString[errorStatus]);
                } catch (Exception e) {
                    ret.append("error status = " + errorStatus);
                }
                ret.append(" , error index = " + errorIndex);
            }
            int vblsize = varBindList.size();
            for (int i = 0; i < vblsize; i++) {
                // errorIndex is 1-based: with errorIndex 2 the varbind at position 1 is marked
                // with "=>"; 0 marks none.
                if (errorIndex > 0 && (errorIndex - 1) == i) {
                    ret.append("\n => " + varBindList.elementAt(i));
                } else {
                    ret.append("\n    " + varBindList.elementAt(i));
                }
            }
        }
        return ret.toString();
    }

    public int get_error_status() {
        return errorStatus;
    }

    public void set_error_status(int status) {
        this.errorStatus = status;
    }

    public void clear_error_status() {
        errorStatus = NOERROR;
    }

    public int get_error_index() {
        return errorIndex;
    }

    public void set_error_index(int index) {
        this.errorIndex = index;
    }

    /**
     * Zero means no varbind is blamed, matching the errorIndex > 0 test in toString.
     */
    public void clear_error_index() {
        errorIndex = 0;
    }

    /**
     * Reads bit value 1 of the session's msgFlags; encode uses it to decide whether to add a MAC,
     * and decode uses it to decide whether to verify one.
     */
    private boolean authenticationRequired(V3SessionInfo si) {
        if ((si.msgFlags & 1) != 0) { // auth flag
            return true;
        } else {
            return false;
        }
    }

    private byte[] encrypt_pdu(byte[] pdu, int length) {
        // returns the data unchanged
        return pdu;
    }

    /**
     * Writes the message from the outer SEQUENCE through the security parameters' tag and length,
     * then lets the security data write its own body. component_len is the content length of the
     * outer SEQUENCE, global_len that of globalData, and security_params_len that of the security
     * parameters OCTET STRING. The buffer must already be sized for the whole message. Returns
     * what the security parameters' encode returns and sets responseBuffer.len to the write
     * position.
     */
    private int
            encode_header(SnmpMsgBuffer responseBuffer, SnmpV3SecParams secParams,
            int msgSecurityModel, byte msgFlags,
            int component_len, int global_len, int msgID_len, int msgID,
            int mms_len, int max_msg_size, int msgSec_len, int security_params_len)
            throws SnmpEncodeException {
        int ret_len_val = 0;
        // write SEQUENCE (complete packet)
        responseBuffer.buf[responseBuffer.index++] = SEQUENCE_TAG;
        responseBuffer.index = SnmpBERlength.encode(component_len, responseBuffer.buf, responseBuffer.index);
        // write version number
        responseBuffer.buf[responseBuffer.index++] = INTEGER_TAG;
        // The version takes a fixed three bytes, tag, length 1 and value 3, which is the "+ 3"
        // counted in the total lengths in encode.
        responseBuffer.buf[responseBuffer.index++] = 1; // version size = 1
        responseBuffer.buf[responseBuffer.index++] = 3;

        // write globalData
        responseBuffer.buf[responseBuffer.index++] = SEQUENCE_TAG;
        responseBuffer.index = SnmpBERlength.encode(global_len, responseBuffer.buf, responseBuffer.index);

        // Write msgID
        responseBuffer.buf[responseBuffer.index++] = INTEGER_TAG;
        responseBuffer.index = SnmpBERlength.encode(msgID_len, responseBuffer.buf, responseBuffer.index);
        responseBuffer.index = encodeInt(msgID_len, msgID, responseBuffer.buf, responseBuffer.index);
        // Write msgMaxSize
        responseBuffer.buf[responseBuffer.index++] = INTEGER_TAG;
        responseBuffer.index = SnmpBERlength.encode(mms_len, responseBuffer.buf, responseBuffer.index);
        responseBuffer.index = encodeInt(mms_len, max_msg_size, responseBuffer.buf, responseBuffer.index);

        // set reportable bit
        switch (operation) {
            // Request-type operations set the reportable bit (value 4) and answers clear it;
            // decode uses this bit to choose between indication and response checks. msgFlags is a
            // parameter copy, so the session's own flags are not changed.
            case GET:
            case GETNEXT:
            case SET:
            case GETBULK:
            case INFORM:
                msgFlags |= 4; // turn on
                break;
            case RESPONSE:
            case V2_TRAP:
            case REPORT:
                msgFlags &= ~4; // turn off
                break;
            // Any other operation leaves the flags exactly as passed in.
            default:
                System.out.println("doing nothing with REPORTABLE BIT - what type of message is this anyway... " + operation);
                // Hmm, this is a coding error.
        }

        // Write msgFlags
        responseBuffer.buf[responseBuffer.index++] = OCTET_TAG;
        // The flags take one byte after a length of 1, matching the 3 bytes counted for them in
        // encode.
        responseBuffer.buf[responseBuffer.index++] = 1;// 1 byte
        responseBuffer.buf[responseBuffer.index++] = msgFlags;

        // Write msgSecurityModel
        responseBuffer.buf[responseBuffer.index++] = INTEGER_TAG;
        responseBuffer.index = SnmpBERlength.encode(msgSec_len, responseBuffer.buf, responseBuffer.index);
        responseBuffer.index = encodeInt(msgSec_len, msgSecurityModel, responseBuffer.buf, responseBuffer.index);

        // Write SecurityParameters
        int secParam_index = responseBuffer.index;
        responseBuffer.buf[responseBuffer.index++] = OCTET_TAG;
        responseBuffer.index = SnmpBERlength.encode(security_params_len, responseBuffer.buf, responseBuffer.index);
        // Explicit security data wins over the PDU's own decoded parameters; with neither, only
        // the tag and length are written and 0 is returned.
        if (secParams != null) {
            ret_len_val = secParams.encode(responseBuffer);
        } else {
            if (msgSecurityParameters != null) {
                ret_len_val = msgSecurityParameters.encode(responseBuffer);
            } else {
                System.out.println("SnmpV3PDU:Cannot encode V3 message without security info.");
            }
        }
        // len marks the end of what has been written so far; callers continue writing from index.
        responseBuffer.len = responseBuffer.index;

        return ret_len_val;
    }

    /**
     * Writes the scoped PDU: a SEQUENCE holding the context engine ID, the context name and the
     * version 2 PDU. scopedpdu_len is the SEQUENCE content length, while engineID_len and
     * context_len give how many bytes are copied from the session's engineID and contextName.
     * Returns the index just past the PDU.
     */
    private int encode_scoped_pdu(byte[] buf, int index, V3SessionInfo sessionInfo,
            int scopedpdu_len, int engineID_len, int context_len, int pdu_len, int requestID_len,
            int status_len, int index_len, int vb_len) {
        // write type
        buf[index++] = SEQUENCE_TAG;
        // write length
        index = SnmpBERlength.encode(scopedpdu_len, buf, index);
        // write engineID
        buf[index++] = OCTET_TAG;
        index = SnmpBERlength.encode(engineID_len, buf, index);
        for (int i = 0; i < engineID_len; i++) {
            buf[index++] = sessionInfo.engineID.value[i];
        }
        // write context
        buf[index++] = OCTET_TAG;
        index = SnmpBERlength.encode(context_len, buf, index);
        for (int i = 0; i < context_len; i++) {
            buf[index++] = sessionInfo.contextName.value[i];
        }
        index = encode_V2_pdu(buf, index, pdu_len, requestID_len, status_len, index_len, vb_len);
        return index;
    }

    // Builds the whole SNMPv3 message, encrypting and authenticating it as the session requires
    public byte[] encode(SessionInfo si)
            throws SnmpEncodeException {
        int encryptedPDULength = 0;
        SnmpMsgBuffer msgBuf = null;
        V3SessionInfo sessionInfo = (V3SessionInfo) si;
        int ret_len_val = 0;

        SnmpMsgBuffer encryptedPDU = null;

        // Calculate component lengths ...............
        // Calculate length of unscoped pdu components
        int v2_vb_len = calculate_vb_length();
        // Each value length gets 1 byte for its tag plus the size of its BER length field. The
        // fixed "2 +" terms below count one tag byte and one length byte for short integer fields.
        int varbindlistlen = v2_vb_len + 1 +
                SnmpBERlength.size(v2_vb_len);
        int requestid_len = intLength(requestId);
        // plus 2 for sequence length bytes
        int pdu_components_len = varbindlistlen + (2 + requestid_len);
        // Calculate length of variable stuff ...
        int index_len, status_len;
        // For GETBULK, the two slots after requestId hold nonRepeaters and maxRepetitions rather
        // than errorStatus and errorIndex.
        if (operation != GETBULK) {
            status_len = intLength(errorStatus);
            index_len = intLength(errorIndex);
        } else {
            status_len = intLength(nonRepeaters);
            index_len = intLength(maxRepetitions);
        }
        // Add last of unscoped pdu components
        pdu_components_len += (2 + status_len); // plus 2 for lengths 
        pdu_components_len += (2 + index_len); // plus 2 for lenght byte

        // pdu_len is the full PDU TLV: with 100 bytes of components and a one-byte length field it
        // is 100 + 1 + 1 = 102.
        int pdu_len = pdu_components_len + (1 + SnmpBERlength.size(pdu_components_len));

        // Calculate scoped pdu components
        int scoped_pdu_components_len = pdu_len;
        // Add on contextName and contextEngineID
        scoped_pdu_components_len += (2 + sessionInfo.engineID.value.length);
        scoped_pdu_components_len += (2 + sessionInfo.contextName.value.length);
        // ret_pdu_len keeps the scoped SEQUENCE content length for encode_scoped_pdu, while
        // scoped_pdu_components_len then grows to the full TLV size.
        int ret_pdu_len = scoped_pdu_components_len;
        scoped_pdu_components_len += (1 + SnmpBERlength.size(scoped_pdu_components_len));

        // Calculate msgID 
        if (msgID == 0) {
            // The chosen msgID is stored back in the field, so later encodes of this PDU reuse it
            // and getCorrelatorValue matches it.
            msgID = requestId;
        }
        int msgID_len = intLength(msgID);
        // Calculate msgMaxSize
        int msgMaxSize_len = intLength(msgMaxSize);
        // Add old stuff on 
        int total_global_len = 2 + msgID_len + 2 + msgMaxSize_len;
        // Add new stuff
        total_global_len += 3; // Plus 3 for Flags
        // globalData content counts msgID and msgMaxSize at 2 plus value each, flags at 3, and
        // security model at 2 plus value; values of 1, 2 and 1 bytes give 3 + 4 + 3 + 3 = 13.
        int msgSecurityModel_len = intLength(sessionInfo.msgSecurityModel);
        total_global_len += 2 + msgSecurityModel_len; // plus 2 for type and length 

        // Length measurement, encryption, header writing and the MAC all read or change
        // sessionInfo.securityData, so they run under one lock on it; another thread encoding with
        // the same session waits until this message is finished.
        synchronized (sessionInfo.securityData) {
            // security_params_total_len is the full OCTET STRING TLV wrapping the security
            // parameters.
            int security_params_len = sessionInfo.securityData.computeLen();
            int security_params_total_len = 1 + SnmpBERlength.size(security_params_len)
                    + security_params_len;

            // Encryption branch: the scoped PDU is encoded on its own, encrypted, and placed in
            // the message as an OCTET STRING.
            if (sessionInfo.encryptionRequired()) {
                PrintStream out = SnmpAPI.getTraceFile();
                if (out != null) {
                    out.println("SnmpV3PDU: buildign a message where encryption is required");
                }
                // Encode scopedPDU seperately to get it into correct format
                SnmpMsgBuffer scopedPDU = new SnmpMsgBuffer(scoped_pdu_components_len + 8);
                scopedPDU.index = encode_scoped_pdu(scopedPDU.buf, scopedPDU.index, sessionInfo,
                        ret_pdu_len, sessionInfo.engineID.value.length,
                        sessionInfo.contextName.value.length,
                        pdu_components_len, requestid_len, status_len,
                        index_len, v2_vb_len);
                // len is set to the full scoped TLV size and index is reset to 0, so the
                // encryption engine sees the whole plaintext from its start; afterwards
                // scopedPDU.len is used as the ciphertext length.
                scopedPDU.len = scoped_pdu_components_len;
                scopedPDU.index = 0;
                try {
                    sessionInfo.privEngine.encrypt(sessionInfo.securityData,
                            scopedPDU);
                } catch (Exception e) {
                    System.err.println(e.getMessage());
                    e.printStackTrace();
                    // An encryption failure becomes an unchecked IllegalStateException, so no
                    // partly built message is returned.
                    throw new IllegalStateException("SnmpV3PDU: failed to encrypt scoped PDU", e);
                }
                // encoded_length becomes the size of the ciphertext OCTET STRING: the ciphertext,
                // plus its length field, plus one tag byte.
                int encoded_length = scopedPDU.len;
                int encoded_length_length = SnmpBERlength.size(encoded_length);
                encoded_length += encoded_length_length;
                encoded_length++;

                // The security parameter length is measured again after encryption, so the header
                // carries the length of the security data as it stands after encrypt ran.
                security_params_len = sessionInfo.securityData.computeLen();
                security_params_total_len = 1 + SnmpBERlength.size(security_params_len)
                        + security_params_len;
                // pdu_length_length and pdu_length are reused: first they hold the globalData
                // content and the header size, then the outer SEQUENCE content and the total size.
                // With globalData 20, a security TLV of 50, ciphertext 64 and one-byte inner
                // length fields: header 77, octet string 66, content 143, and with a two-byte
                // outer length field the buffer is 146 bytes.
                int pdu_length_length = total_global_len;
                int pdu_length = 1 + SnmpBERlength.size(total_global_len)
                        + pdu_length_length + 1 + SnmpBERlength.size(security_params_total_len)
                        + security_params_total_len + 3;

                encoded_length += pdu_length;
                pdu_length_length = encoded_length;
                pdu_length = 1 + SnmpBERlength.size(pdu_length_length)
                        + pdu_length_length;
                msgBuf = new SnmpMsgBuffer(pdu_length);//Final length stored here  
                ret_len_val = encode_header(msgBuf, sessionInfo.securityData,
                        sessionInfo.msgSecurityModel, sessionInfo.msgFlags, pdu_length_length, total_global_len,
                        msgID_len, msgID, msgMaxSize_len, msgMaxSize, msgSecurityModel_len, security_params_total_len);
                // Writes the OCTET STRING tag and the ciphertext length right after the security
                // parameters, and the ciphertext is copied in behind them.
                SnmpAsn1.asnEncodeHeader(msgBuf, OCTET_TAG, scopedPDU.len);
                // copy encrypted data
                System.arraycopy(scopedPDU.buf, 0, msgBuf.buf, msgBuf.index, scopedPDU.len);
                msgBuf.index += scopedPDU.len;
            } else {
                PrintStream out = SnmpAPI.getTraceFile();
                if (out != null) {
                    out.println("SnmpV3PDU: building a message where encryption is NOT is required");
                }
                // Work out buffer length first
                int security_params_total_len2 = security_params_len
                        + 1 + SnmpBERlength.size(security_params_len);
                // total_len_field is the outer SEQUENCE content: the scoped PDU TLV, the
                // globalData TLV, the security parameters TLV and 3 version bytes; total_length
                // adds the outer tag and length field.
                int total_len_field = scoped_pdu_components_len
                        + 1 + SnmpBERlength.size(total_global_len) + total_global_len
                        + 1 + SnmpBERlength.size(security_params_total_len2) + security_params_total_len2 + 3;
                int total_length = 1 + SnmpBERlength.size(total_len_field)
                        + total_len_field;
                byte[] known_message_length = new byte[total_length];
                // The buffer holds exactly total_length bytes, so every length computed above must
                // match what encode_header and encode_scoped_pdu write.
                msgBuf = new SnmpMsgBuffer(total_length);
                ret_len_val = encode_header(msgBuf, sessionInfo.securityData,
                        sessionInfo.msgSecurityModel, sessionInfo.msgFlags, total_len_field, total_global_len,
                        msgID_len, msgID, msgMaxSize_len, msgMaxSize, msgSecurityModel_len,
                        security_params_total_len2);
                int offset = msgBuf.index;
                msgBuf.index = encode_scoped_pdu(msgBuf.buf, msgBuf.index, sessionInfo,
                        ret_pdu_len, sessionInfo.engineID.value.length,
                        sessionInfo.contextName.value.length,
                        pdu_components_len, requestid_len, status_len,
                        index_len, v2_vb_len);

            }

            // authentication code
            if (authenticationRequired(sessionInfo)) {
                PrintStream out = SnmpAPI.getTraceFile();
                if (out != null) {
                    out.println("SnmpV3PDU:building a nessage where authentication is required.");
                }
                if (sessionInfo != null) {
                    try {
                        // The MAC field is zeroed before the digest is computed over the whole
                        // finished message, and generateMAC then fills in the real value; this has
                        // to run after all other bytes are final.
                        sessionInfo.securityData.zeroizeMAC();
                        sessionInfo.authEngine.generateMAC(sessionInfo.securityData, msgBuf);
                    } catch (Exception e) {
                        System.err.println("SnmpV3PDU: failed to authenticate the message");
                        System.err.println(e.getMessage());
                        e.printStackTrace();
                        // As with encryption, a MAC failure becomes an unchecked exception instead
                        // of a returned message.
                        throw new IllegalStateException("SnmpV3PDU: failed to authenticate the message", e);
                    }
                } else {
                    if (msgSecurityParameters != null) {
                        try {
                            Usm.createAuthEngine(msgSecurityParameters.getMessageUser().getAuthProtocol())
                                    .generateMAC(sessionInfo.securityData, msgBuf);
                        } catch (Exception e) {
                            System.err.println("SnmpV3PDU: failed to authenticate the message");
                            System.err.println(e.getMessage());
                            e.printStackTrace();
                            throw new IllegalStateException("SnmpV3PDU: failed to authenticate the message", e);
                        }
                    } else {
                        System.out.println("SnmpV3PDU:security info required to build V3 message.");
                    }
                }
            } else {
                PrintStream out = SnmpAPI.getTraceFile();
                if (out != null) {
                    out.println("SnmpV3PDU:Building a message where authentication is not required.");
                }
            }
        }
        // Returns the backing array, which was allocated to the computed message size.
        return msgBuf.buf;
    }

    /**
     * Replies are correlated by msgID rather than requestId; encode sets msgID to requestId when
     * it was zero.
     */
    protected int getCorrelatorValue() {
        return msgID;
    }

    /**
     * Decodes a received message; the length -1 is only passed on to decodeError messages.
     */
    public SnmpV3PDU(byte[] bytebuf, SnmpV3Session s) throws SnmpDecodeException {
        decode(bytebuf, s, -1);
    }

    /**
     * len is passed through to decodeError only; the message's own outer length decides how much
     * of bytebuf is read.
     */
    public SnmpV3PDU(byte[] bytebuf, int len, SnmpV3Session s) throws SnmpDecodeException {
        decode(bytebuf, s, len);
    }

    /**
     * Parses the message in wire order, keeping seq as the read position. Any exception thrown
     * inside the try is held in failure and rethrown as SnmpDecodeException after optional
     * logging. Responses are checked against session s, while reportable messages are checked
     * against SnmpAPI's local engine data.
     */
    private void decode(byte[] bytebuf, SnmpV3Session s, int len) throws SnmpDecodeException {

        int seq = 0;
        byte msgFlags = 0;
        int msgSecurityModel = 0;
        SnmpMsgBuffer sm = null;
        SnmpV3Priv privEngine = null;
        boolean dontDecodeUserAuth = false;
        // The receiving session's settings decide whether authentication is required and supply
        // the engines for responses; REPORT handling also updates its timers.
        V3SessionInfo oldSessionInfo = (V3SessionInfo) s.securityInfo;
        Exception failure = null;

        try {
            // get ASN type (SEQUENCE)  
            if (SEQUENCE_TAG != bytebuf[seq]) {
                System.out.println("SnmpV3PDU:Error in buffer: index=" + seq + ", char=" + bytebuf[seq]);
                throw new Exception();
            }

            seq++;
            // paytotlen is the whole outer TLV: tag position, plus content length, plus
            // length-field size. Content of 143 with a two-byte length field gives 1 + 143 + 2 =
            // 146; bytes after that in bytebuf are not copied.
            int paytotlen = seq + SnmpBERlength.decode(bytebuf, seq) + SnmpBERlength.size(bytebuf, seq);
            byte[] payload = new byte[paytotlen];
            System.arraycopy(bytebuf, 0, payload, 0, paytotlen);

            // Now decode message version
            seq += SnmpBERlength.size(payload, seq);
            // Check the INTEGER tag
            if (INTEGER_TAG == payload[seq]) {
                // The version value is read two bytes after the tag, so a one-byte length is
                // expected, and 3 bytes are then skipped.
                version = payload[seq + 2];
                if (version != 3) {
                    throw new Exception("Wrong version");
                }
                seq += 3;
            } else {
                decodeError("SnmpV3 - version must be tagged as an Integer", seq, payload, len);
            }

            // decode GlobalData component
            if (SEQUENCE_TAG == payload[seq]) {
                seq++;
                // Only the globalData tag and length field are skipped; its fields are then read
                // one by one.
                seq += SnmpBERlength.size(payload, seq);
                // decode message ID
                if (INTEGER_TAG == payload[seq]) {
                    // decode_int reads the INTEGER at seq, and nextField returns the size of that
                    // whole field, moving seq to the next tag.
                    msgID = decode_int(payload, seq);
                    seq += nextField(payload, seq);
                } else {
                    decodeError("SnmpV3 - messageID must be tagged as an Integer", seq, payload, len);
                }

                // decode message max size
                if (INTEGER_TAG == payload[seq]) {
                    msgMaxSize = decode_int(payload, seq);

                    seq += nextField(payload, seq);
                } else {
                    decodeError("SnmpV3 - messageMaxSize must be tagged as an Integer", seq, payload, len);
                }

                // decode message flags
                if (OCTET_TAG == payload[seq]) {
                    // Flags are read as a single byte after a one-byte length, mirroring
                    // encode_header.
                    msgFlags = payload[seq + 2];
                    seq += 3;
                } else {
                    decodeError("SnmpV3 - messageFlags must be tagged as an OctetString", seq, payload, len);
                }

                // decode message security model 
                if (INTEGER_TAG == payload[seq]) {
                    msgSecurityModel = decode_int(payload, seq);
                    seq += nextField(payload, seq);
                } else {
                    decodeError("SnmpV3 - messageSecurityModel must be tagged as an Integer", seq, payload, len);
                }

            } else {
                decodeError("SnmpV3 - messageGlobalData must be tagged as a Sequence", seq, payload, len);
            }

            // decode securityParameters component
            if (OCTET_TAG == payload[seq]) {
                sm = new SnmpMsgBuffer(payload);
                // secParamsStart points past the OCTET STRING tag and length field, at the encoded
                // security parameters themselves; SnmpV3SecParams parses from sm at that index,
                // and seq then skips the field starting there.
                int secParamsStart = seq + 1 + SnmpBERlength.size(payload, seq);
                sm.index = secParamsStart;
                msgSecurityParameters = new SnmpV3SecParams(sm);
                seq = secParamsStart + nextField(payload, secParamsStart);
                // Reportable messages are incoming indications checked against this engine; the
                // others are treated as responses and checked against the session.
                if ((msgFlags & 4) != 0) { // reportable
                    // incoming indication: check engine ID, user and digest
                    PrintStream out = SnmpAPI.getTraceFile();
                    if (out != null) {
                        out.println("SnmpV3PDU:decoding message - indication");
                    }
                    // The message must name SnmpAPI.localEngineId; a mismatch or a missing ID
                    // bumps unknownEngineIds and fails the decode.
                    if (matchByte(msgSecurityParameters.getMessageEngineId(), SnmpAPI.localEngineId)) {
                        System.out.println("SnmpV3PDU:decoding message - matches localEngineID");
                        if (msgSecurityParameters.getMessageUser() != null) {
                            if (authenticationRequired(oldSessionInfo)) {
                                if (out != null) {
                                    out.println("SnmpV3PDU: authentication required on incoming indication");
                                }
                                // Verified with the global SnmpAPI.authEngine over the whole
                                // message buffer; a mismatch bumps wrongDigests.
                                if (!SnmpAPI.authEngine.isAuthentic(msgSecurityParameters, sm)) {
                                    SnmpAPI.wrongDigests++;
                                    throw new Exception("Mesasge digest did not match:reportable message");
                                }
                            } else {
                                if (out != null) {
                                    out.println("SnmpV3PDU: authentication NOT required on incoming indication");
                                }
                            }
                            // An indication is decrypted with the global privEngine, a response
                            // with the session's.
                            privEngine = SnmpAPI.privEngine;
                        } else {
                            SnmpAPI.unknownUserNames++;
                            throw new Exception("Unknown user Name");
                        }
                    } else {
                        System.out.println("SnmpV3PDU:decoding message - does not match localEngineID");
                        SnmpAPI.unknownEngineIds++;
                        throw new Exception("Expected id:\n0x" + Hex.toString(SnmpAPI.localEngineId) + " got:\n" + "0x" + Hex.toString(msgSecurityParameters.getMessageEngineId()));
                    }
                } else { // we have a response
                    PrintStream out = SnmpAPI.getTraceFile();
                    if (out != null) {
                        out.println("SnmpV3PDU:decoding message - response");
                    }
                    if (authenticationRequired(oldSessionInfo)) {
                        if (out != null) {
                            out.println("SnmpV3PDU: authentication required on incoming non-reportable thing");
                        }
                        // If the session requires authentication, the sender must also have set
                        // its auth flag; a response without it sets dontDecodeUserAuth, so the
                        // partial PDU is printed before the failure is reported.
                        if ((msgFlags & 1) != 0) { // auth flag
                            // Response digests are checked with the session's engine and its
                            // localTimers.
                            if (!oldSessionInfo.authEngine.isAuthentic(msgSecurityParameters,
                                    sm, oldSessionInfo.localTimers)) {
                                SnmpAPI.wrongDigests++;
                                throw new Exception("Message digest did not match:non-reportable message");
                            }
                        } else {
                            dontDecodeUserAuth = true;
                            System.out.println("SnmpV3PDU:session required Auth, message not authenticated by sender....");
                            throw new Exception("Message not authenticated:session requires authentication");
                        }
                    } else {
                        if (out != null) {
                            out.println("SnmpV3PDU: authentication NOT required on incoming non-reportable thing");
                        }
                    }
                    privEngine = oldSessionInfo.privEngine;
                }
            } else {
                decodeError("SnmpV3 - messageSecurityParameters must be tagged as a Sequence", seq, payload, len);
            }

            // An OCTET STRING here holds an encrypted scoped PDU; a SEQUENCE holds a plaintext
            // one.
            if (OCTET_TAG == payload[seq]) {
                PrintStream out = SnmpAPI.getTraceFile();
                if (out != null) {
                    out.println("SnmpV3PDU: data contained in OCTET - decoding");
                }
                seq++;
                int scopedpdu_len = SnmpBERlength.decode(payload, seq);
                seq += SnmpBERlength.size(payload, seq);
                try {
                    // now set up buffer to decrypt scoped pdu....
                    sm.index = seq;
                    sm.len = scopedpdu_len;
                    privEngine.decrypt(msgSecurityParameters, sm);
                    payload = sm.buf;
                } catch (Exception ex) {
                    System.out.println("SnmpV3PDU: Security ERROR - handle please...");
                    System.out.println("Exception is : " + ex.toString());
                    ex.printStackTrace();
                    // On failure the whole buffer is pretty-printed from offset 0 before the
                    // exception is rethrown to the outer handler.
                    sm.index = 0;
                    sm.len = sm.buf.length;
                    SnmpAsn1.prettyPrint(sm, 0, sm.len);
                    throw ex;
                }
            } else {
                //check that data is contained within SEQUENCE tags 
                if (SEQUENCE_TAG != payload[seq]) {
                    decodeError("SnmpV3 - messageData must be tagged as a Sequencei or an OctetString", seq, payload, len);
                } else {
                    PrintStream out = SnmpAPI.getTraceFile();
                    if (out != null) {
                        out.println("SnmpV3PDU: data contained in SEQUENCE - not decoding");
                    }
                }
            }
            //decode scoped pdu...
            if (SEQUENCE_TAG != payload[seq]) {
                throw new Exception();
            }
            // Skips the scoped PDU's tag and length field to reach the context engine ID.
            seq++;
            seq += SnmpBERlength.size(payload, seq);
            if (OCTET_TAG != payload[seq]) {
                throw new Exception("Buffer doesn't point at OCTET STRING (cEnId)  buf["
                        + seq + "]=0x" + Hex.toString(payload[seq]));
            }
            // valueStart lies after the tag and length field; the value length is decoded from seq
            // + 1, and nextField then moves seq past the field.
            int valueStart = seq + 1 + SnmpBERlength.size(payload, seq);
            contextEngineID = new OctetString(payload, valueStart, SnmpBERlength.decode(payload, seq + 1));
            seq += nextField(payload, seq);

            if (OCTET_TAG != payload[seq]) {
                throw new Exception("expecting OCTET_TAG, got " + payload[seq]);
            }
            valueStart = seq + 1 + SnmpBERlength.size(payload, seq);
            // The context name is read the same way; seq then rests at the inner PDU, which
            // decode_V2_pdu parses, passed -1 as its length.
            OctetString contextName = new OctetString(payload, valueStart, SnmpBERlength.decode(payload, seq + 1));
            seq += nextField(payload, seq);
            // Now decode ScopedPdu
            decode_V2_pdu(payload, seq, -1);
        } catch (Exception e) {
            System.out.println("SnmpV3PDU: error in decode");
            e.printStackTrace();
            failure = e;
        }
        // Only a response that lacked a required auth flag prints the PDU; toString is wrapped in
        // a try because the PDU may be only partly filled.
        if (dontDecodeUserAuth) {
            try {
                System.out.println("Error encountered decoding SnmpV3PDU:\n" +
                        toString());
            } catch (Exception e) {
                System.out.println("Error occured during decode. op=" +
                        operation);
            }
        }
        // A message that failed to decode or to authenticate is refused, not handed on in part.
        if (failure != null) {
            throw new SnmpDecodeException(failure.toString());
        }
        // REPORT handling runs only after a successful decode and looks at the first varbind
        // alone.
        if (operation == REPORT) {
            System.out.println("Received REPORT PDU to decode");
            SnmpVarBind vb = firstVarBind();
            if (vb != null) {
                OID reportOid = vb.get_oid();
                if (reportOid != null) {
                    if (reportOid.equals(unsupportedSecLevels)) {
                        System.out.println("SnmpV3PDU: Report indicates UnsupportedSecLevel");
                    } else if (reportOid.equals(notInTimeWindows)) {
                        System.out.println("SnmpV3PDU: Report indicates NotInTimeWindow");
                        SnmpV3Timers remoteT = msgSecurityParameters.getMessageTimers();
                        System.out.println("Resetting timers: old value for sesssion=" +
                                oldSessionInfo.securityData.getMessageTimers().toString() +
                                " message values=" + remoteT.toString());
                        // The sender's engine boots and time are copied into a new timers object
                        // on the session's security data, so the next encode under its lock uses
                        // them.
                        oldSessionInfo.securityData.setMessageTimers(
                                new SnmpV3Timers(remoteT.getEngineBoots(), remoteT.getEngineTime()));
                    } else if (reportOid.equals(unknownUserNames)) {
                        System.out.println("SnmpV3PDU: Report indicates UnknownUserName");
                    } else if (reportOid.equals(unknownEngineIDs)) {
                        System.out.println("SnmpV3PDU: Report indicates UnknownEngineId");
                    } else if (reportOid.equals(wrongDigests)) {
                        System.out.println("SnmpV3PDU: Report indicates WrongDigest");
                    } else if (reportOid.equals(decryptionErrors)) {
                        System.out.println("SnmpV3PDU: Report indicates DecryptionError");
                    } else {
                        System.out.println("SnmpV3PDU: Unknown varbind in Report : " + reportOid.toString());
                    }
                }
            }
        }
    }

    /**
     * Builds a PDU from sample values and an empty varbind list; any exception is printed.
     */
    public static void main(String[] argv) {
        int msgID = 3;
        int msgMaxSize = 2096;
        int msgFlags = 0;
        int msgSecurityModel = 75;

        Vector vblist = new Vector();

        OctetString os1 = new OctetString("ac");
        OctetString os2 = new OctetString("deadbeef");
        OctetString os3 = new OctetString("beef45");

        try {
            SnmpV3PDU pdu = new SnmpV3PDU(msgID, msgMaxSize, (byte) msgFlags,
                    msgSecurityModel, os1, os2,
                    os3, vblist);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
