package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.Counter;
import ibm.nways.jdm.common.Counter64;
import ibm.nways.jdm.common.EndOfMibView;
import ibm.nways.jdm.common.Gauge;
import ibm.nways.jdm.common.IPAddress;
import ibm.nways.jdm.common.NoSuchInstance;
import ibm.nways.jdm.common.NoSuchObject;
import ibm.nways.jdm.common.Null;
import ibm.nways.jdm.common.OID;
import ibm.nways.jdm.common.OctetString;
import ibm.nways.jdm.common.Opaque;
import ibm.nways.jdm.common.TimeTicks;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 *
 * This is the abstract super class for SNMP PDUs.  It holds the
 * common PDU fields, the variable binding list and the BER
 * encoding and decoding helpers used by the subclasses.
 */


public abstract class SnmpMetaPDU implements java.io.Serializable
{	
  static final Category LOG = Category.getInstance(SnmpMetaPDU.class.getName());
    
                                                                           
                                     
  ///////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////
  /// declare variables
  //////////////////////////////////////////////////////////////
  public int version;
  public OctetString communityString;
  protected Vector varBindList;


    /** Shared value returned for NULL and unknown tags **/
  protected static Null nullInstance =new Null(); 

  //////////////////////////////////////////////////////////////
  // byte types
  //////////////////////////////////////////////////////////////
  protected static final byte SEQUENCE_TAG = (byte)0x30;

  // Universal data types 
  protected static final byte INTEGER_TAG = (byte)0x02;
  protected static final byte NULL_TAG = (byte)0x05;
  protected static final byte OCTET_TAG = (byte)0x04;
  protected static final byte OID_TAG = (byte)0x06;

  // SNMP data types
  protected static final byte IPADDRESS_TAG = (byte)0x40;
  protected static final byte COUNTER_TAG = (byte)0x41;
  protected static final byte GAUGE_TAG = (byte)0x42;
  protected static final byte TIMETICKS_TAG = (byte)0x43;
  protected static final byte OPAQUE_TAG= (byte)0x44;
  protected static final byte COUNTER64_TAG = (byte)0x46;

  // SNMP PDU types
  protected static final byte GET_TAG = (byte)0xA0;
  protected static final byte GETNEXT_TAG = (byte)0xA1;
  protected static final byte RESPONSE_TAG = (byte)0xA2;
  protected static final byte SET_TAG = (byte)0xA3;

  // SNMPV1 PDU types
  protected static final byte V1_TRAP_TAG = (byte)0xA4;

  //Snmpv2 and SnmpV3 PDU types
  protected static final byte GETBULK_TAG = (byte)0xA5;
  protected static final byte INFORM_TAG = (byte)0xA6;
  protected static final byte V2_TRAP_TAG = (byte)0xA7;
  protected static final byte REPORT_TAG = (byte)0xA8;

  // v2c exceptions
  protected static final byte NOSUCHOBJECT_TAG =(byte)0x80;
  protected static final byte NOSUCHINSTANCE_TAG =(byte)0x81;
  protected static final byte ENDOFMIBVIEW_TAG =(byte)0x82;

  /** Integer  variable type */
  public static final int INTEGER_TYPE = -1;
  /** Counter variable type */
  public static final int COUNTER_TYPE = -2;
  /** Counter64 variable type */
  public static final int COUNTER64_TYPE = -3;
  /** Gauge variable type */
  public static final int GAUGE_TYPE = -4;
  /** TimeTicks variable type */
  public static final int TIMETICKS_TYPE = -5;
  /** IPAddress variable type */
  public static final int IPADDRESS_TYPE = -6;
  /** OID variable type */
  public static final int OID_TYPE = -7;
  /** Octet variable type */
  public static final int OCTET_TYPE = -8;
  /** Implicit length Octet variable type */
  public static final int IMPLEN_OCTET_TYPE = -9;


    
  ///////////////////////////////////////////////////////////////////////////  
  //////////////////////////////////////////////////////////////
  // constructors
  //////////////////////////////////////////////////////////////

  // empty constructor
  protected SnmpMetaPDU(){
    version=0;
    communityString=null;
    varBindList=new Vector();
  }

  /**
   * Constructor for a SNMP protocol data unit.
   *
   * @param version The version of the PDU
   * @param community The community String of the PDU
   * @param vbl  <code>Vector</code> of the <code>SnmpVarBind</code> items.
   */
  protected   SnmpMetaPDU (int version, String community, Vector vbl)
  {
    super();
    this.version = version;
    communityString = new OctetString(community,true);
    varBindList = vbl;
  }

  /**
   * Constructor for a SNMP protocol data unit.
   *
   * @param vbl  <code>Vector</code> of the <code>SnmpVarBind</code> items.
   */
  protected   SnmpMetaPDU (Vector vbl)
  {
    super();
    this.version=0;
    this.communityString=null;
    this.varBindList=vbl;
  }

  /**
   * Copy constructor for a SNMP protocol data unit.
   * The community string and all SnmpVarBinds that are part of the
   * sourcePDU are copied as well.
   *
   * @param sourcePDU The PDU to copy.
   */
  protected SnmpMetaPDU (SnmpMetaPDU sourcePDU)
  {
    super();
    this.version = sourcePDU.version;
    if (sourcePDU.communityString != null)
      this.communityString = new OctetString (sourcePDU.communityString);
    this.varBindList = new Vector();
    for (int i=0; i<sourcePDU.varBindListSize(); i++) {
        SnmpVarBind tmpVb=new SnmpVarBind(sourcePDU.varBindAt(i));
        this.varBindList.addElement(tmpVb);
    }
  }
    
    
    
    
  ///////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////
  // public methods
  //////////////////////////////////////////////////////////////
  /**
   * Converts a PDU a wire byte[]  encoding
   *
   * @param sessInfo SessionInfo "state" used for bulding the encryption and hash packets
   * @return the wire format
   * @exception SnmpEncodeException
   */
  abstract public byte [] encode(SessionInfo sessInfo) throws SnmpEncodeException;

  /**
   * Compares the version, community string and variable bindings of this
   * PDU with another and returns true if they are equal.
   *
   * @param objectToCompare The object to compare to.
   * @return true if the specified Object is equal to this Object.
   */
  public boolean equals(SnmpMetaPDU objectToCompare)
  {
    boolean b=true;
    if (this.version!=objectToCompare.version)
        return(false);
    else
        if (this.communityString == null
            ? objectToCompare.communityString != null
            : !this.communityString.equals(objectToCompare.communityString))
            return(false);
    if (this.varBindList.size()!=objectToCompare.varBindListSize())
        return(false);
    for (int i=0; ((i<this.varBindList.size()) && (b)); i++)
        b=
            ((SnmpVarBind)this.varBindList.elementAt(i)).equals(objectToCompare.varBindAt(i));
    return(b);
  }  


  /**
   * Transform the object to a <code>String</code>.
   *
   * @return a string representation of this object.
   */
  public String varBindListToString()
  {
    StringBuffer s = new StringBuffer("(");
    if ((varBindList != null) && (!varBindList.isEmpty())){
      for(int i=0;i<varBindList.size();i++){
        if (i==0) s.append(varBindList.elementAt(i).toString()); 
        else s.append(", " + varBindList.elementAt(i).toString());
      }        
    }        
    s.append(")");
    return s.toString();
  }  

  
  /***************************************************************/
  // Methods used to manipulate PDU
  // Usually used for building PDU's, specialized encoding,
  ///////////////////////////////////////////////////////////////////

  public void trim()
  {
    varBindList.removeElementAt(varBindList.size() - 1);
  }

  public void delete_vb(int index)  throws ArrayIndexOutOfBoundsException {
    varBindList.removeElementAt(index);
  }

  public Vector get_vblist(){
      return varBindList;
  }

  public void set_vblist(Vector s){
       varBindList=s;
  }

  public SnmpVarBind get_vb(int index) throws ArrayIndexOutOfBoundsException{
    return (SnmpVarBind)varBindList.elementAt(index);
  }

  public void get_vb(SnmpVarBind vb, int index) throws ArrayIndexOutOfBoundsException{
    varBindList.insertElementAt(vb,index);
  }

  public int get_vb_count(){
    return varBindList.size();
  }

  public void deleteVarBindList(){ varBindList = new Vector(); }

  public SnmpVarBind firstVarBind() { return (SnmpVarBind)varBindList.firstElement(); }

  public int varBindListSize() { return varBindList.size(); }

  public SnmpVarBind varBindAt(int index) { 
   if (varBindList.size() > index)
      return (SnmpVarBind)varBindList.elementAt(index);
    else 
      return null;
  }

  public Vector varBindList() { return varBindList; }

  public void addVarBind(SnmpVarBind newVarBind)
  {
    varBindList.addElement(newVarBind); 
  }

  /** This
   * will return the size of the list after the vb was added
   * (the index it was put in at plus one). */
  public int addVarBindReturnIndex(SnmpVarBind newVarBind)
  {
    varBindList.addElement(newVarBind);
    return varBindList.size();
  }

  public void insertVarBindAt(SnmpVarBind newVarBind, int index)
  {
    varBindList.insertElementAt(newVarBind,index);
  }
 
  public void insertVarBindAt(String oidStr, Serializable data, int index)
  {
    OID oid = new OID(oidStr);
    SnmpVarBind vb = new SnmpVarBind(oid, data);
    varBindList.insertElementAt(vb,index); 
  }

  public void addVarBind(String oidStr, Serializable data)
  {
    addVarBind(new OID(oidStr),data);
  }

  public void addVarBind(OID oid, Serializable data)
  {
    SnmpVarBind vb = new SnmpVarBind(oid, data);
    varBindList.addElement(vb);
  }
 
  public void addVarBind(String oidStr)
  {
    addVarBind(new OID(oidStr)); 
  }

  public void addVarBind(OID oid)
  {
    SnmpVarBind vb = new SnmpVarBind(oid);
    varBindList.addElement(vb);
  }
  
  public void removeVarBindAt(int index) { varBindList.removeElementAt(index);}
  
  public void removeVarBind(Object vb) { varBindList.removeElement(vb);}  

  public void setVarBindList(Vector s) { varBindList = s;}

  public static OID getPreviousOID(OID oid) {
    OID result = null;
    int msbNonZeroIndex = oid.value.length - 1;
    int[] oidArray = null;
    if (oid.value[msbNonZeroIndex] < 1) {
      msbNonZeroIndex--;
      while (oid.value[msbNonZeroIndex] == 0) {
	msbNonZeroIndex--;
      }
      oidArray = new int[msbNonZeroIndex+1];
      for (int count=msbNonZeroIndex;count >= 0;count--) {
	oidArray[count] = oid.value[count];
	result = new OID(oidArray,true);
      }
    } else {
      result = new OID(oid);
      result.value[msbNonZeroIndex] = oid.value[msbNonZeroIndex] - 1;
    }
    return result;
  }
    
  /**
   * Decodes the components of the <code>OID</code>-typed BER field in the
   * passed byte array.
   * <p>
   * The <code>OID</code> component begins at the specified <code>offset</code> of
   * the source <code>byte[]</code> and extends to the end of the
   * content byte block.
   *
   * @param  source array containing the BER-encoded <code>OID</code>.
   * @param  offset index into <code>source</code> of the tag byte.
   * @return the <code>OID</code> components decoded from the specified segment of the
   *         <code>source</code> array.
   */
  protected int [] decode_OID(byte [] source, int offset) {
    offset++;
    
    /** length field follows the tag */
    int length = SnmpBERlength.decode(source, offset);
    offset += SnmpBERlength.size(source, offset);
    
    int numberCount = 2;
    int endPoint = offset + length;
    for (int i = offset + 1; i < endPoint; i++ ) {
      if (source[i] >= 0) numberCount++;
    }
          
    int [] decoded = new int[numberCount];
    if (source[offset] == (byte) 0x2b) {
      decoded[0] = 1;
      decoded[1] = 3;
    } else {           
      decoded[0] = source[offset] / 40;
      decoded[1] = source[offset] % 40;
    }
    offset++;
    
    for (int i = 2; i < numberCount; i++) {
      if (source[offset] >= 0) {
        decoded[i] = source[offset++];
      } else {
        decoded[i] = 0;
        do{
          decoded[i] = (decoded[i]<<7) | (source[offset] & 0x7f);
        } while (source[offset++] < 0);
      }
    }
    return decoded;
  }


  /** Decode the snmp variable*/
  protected Serializable decode_snmp_var(byte[] data, int offset){
    byte tag = data[offset]; 
    Serializable v=null;

    if(tag==COUNTER_TAG){ //counter
      v=new Counter(decode_long(data, offset));
    }else if(tag==GAUGE_TAG) {
      v=new Gauge(decode_long(data, offset));
    }else if(tag==SnmpMetaPDU.INTEGER_TAG){
      v=new Integer(decode_int(data, offset));
    } else if(tag==SnmpMetaPDU.COUNTER64_TAG){
      v=new Counter64(decode_longLong(data, offset));
    }else if(tag==SnmpMetaPDU.TIMETICKS_TAG){
      v=new TimeTicks(decode_long(data, offset));
    }else if(tag == SnmpMetaPDU.OCTET_TAG){
      int value_start=offset+1; //length field
      int len =SnmpBERlength.decode(data,value_start);
      value_start=(
          value_start+SnmpBERlength.size(data,value_start));
      checkContentLength(data, value_start, len);
      byte[] value = new byte[len];
      System.arraycopy(data,value_start, value,0,len);
      v=new OctetString(value);
    }else if(tag== SnmpMetaPDU.IPADDRESS_TAG){
      v=new IPAddress(data, offset+2);
    }else if (tag== SnmpMetaPDU.OID_TAG) {
      v=new OID(decode_OID(data, offset), true);
    } else if (tag== NULL_TAG) {
      v=nullInstance;
    }else if (tag==SnmpMetaPDU.NOSUCHOBJECT_TAG) {
      v = new NoSuchObject();
    }else if (tag==SnmpMetaPDU.NOSUCHINSTANCE_TAG) {
      v = new NoSuchInstance();
    }else if (tag==SnmpMetaPDU.ENDOFMIBVIEW_TAG) {
      v = new EndOfMibView();
    }else if (tag==SnmpMetaPDU.OPAQUE_TAG) {
      int value_start=offset+1;
      int len =SnmpBERlength.decode(data,value_start);
      value_start=(value_start+SnmpBERlength.size(data,value_start));
      checkContentLength(data, value_start, len);
      byte[] value = new byte[len];
      System.arraycopy(data,value_start, value,0,len);
      v=new Opaque(value);
    }else{
      v=nullInstance;
    }        
    return v;
  }


  /** Ensures that len content bytes starting at start lie within data */
  private static void checkContentLength(byte[] data, int start, int len){
    if (start < 0 || start > data.length || len > data.length - start)
      throw new ArrayIndexOutOfBoundsException("length " + len + " at " + start);
  }


  /** Decode the snmp Integer variable*/
  protected static int decode_int(byte[] data, int offset){
    int value=0;
    value=(data[offset+2]<0? 0xffffffff : 0);    
    byte d;  
    for(int i=(offset+2),end=(data[offset+1]+i); i< end; i++ ){
      value<<=8;
      d = data[i];
      value|=d & 0xff;
    }
    return value;
  }
    
  /** Decode the snmp GAUGE, TIMETICKS, COUNTER variable*/
 protected static long decode_long(byte[] data, int offset){
    long value=0;
    byte d;
    for(int i=(offset+2),  end=(data[offset+1]+i); i< end;  i++){
      value<<=8;
      d = data[i];
      value|=d & 0xff;
    }
    return value;
  }


  /** Decode the snmp COUNTER64 variable*/
 protected static BigInteger decode_longLong(byte[] data, int offset){
     int value_start=(offset+2);
   byte []newData=new byte[data[offset+1]];
    System.arraycopy(data, value_start, newData, 0, data[offset+1]);
    if (LOG.isDebugEnabled())
	for (int i=0;i< newData.length; i++) {
	    LOG.debug("%%% i="+i+" value[i]="+newData[i]);
	}
    return new BigInteger(newData);
  }



  ///////////////////////////////////////////////////////////////////
  /** Returns the total size (tag, length field and contents) of the
   *  field whose tag is at data[offset] */
  protected static int nextField(byte[] data, int offset)
  {
    int next=0;
    offset++;
    if (data[offset] >= 0) { // short form length
      next = 2 + data[offset];
    } else { // long form length
      int length = data[offset] & (byte)0x7f;
      int tmp = 0;
      for(int j=0; j < length; j++){
        offset++;
	tmp = tmp << 8 | (data[offset] & 0xff);
      }
      next = 2 + length + tmp;
    }
    return next;
  }


  //////////////////////////////////////////////////////////////////////////
  /// encoding methods used by subclasses
  ///////////////////////////////////////////////////////////////////////////
    



  /**
   * Converts a <code>OID</code> to a BER-encoded byte array.
   * <p>
   * The encoded value starts at the specified <code>offset</code> of
   * the destination <code>byte[]</code>.
   *
   * @param destination array to receive encoded value.
   * @param offset index into <code>destination</code> at which to store code byte.
   * @return offset of first byte following the encoding.
   */
  protected int encode_oid(byte [] destination, int offset, OID oid, int length) {
    
    destination[offset++] = OID_TAG;
    
    offset = SnmpBERlength.encode(length, destination, offset);
    int [] value = oid.value;
    int lengthValue = value.length;
    int secondValue = lengthValue > 1 ? value[1] : 0;

    int digit = 0;
    destination[offset++] = (byte) ((value[0] * 40) + secondValue) ;
    for (int i = 2; i < lengthValue; i++) {
      digit = value[i];
      if (digit < 0) {
	destination[offset++] = (byte) ((digit >>> 28) | 0x80);
        destination[offset++] = (byte) ((digit >>> 21) | 0x80);
        destination[offset++] = (byte) ((digit >>> 14) | 0x80);
        destination[offset++] = (byte) ((digit >>>  7) | 0x80);
        destination[offset++] = (byte) ( digit & 0x7f);
      } else if (digit < 128) {
        destination[offset++] = (byte) digit;
      } else if (digit < 16384) {
        destination[offset++] = (byte) ((digit >>> 7) | 0x80);
        destination[offset++] = (byte) ( digit & 0x7f);
      } else if (digit < 2097152) {
        destination[offset++] = (byte) ((digit >>> 14) | 0x80);
        destination[offset++] = (byte) ((digit >>>  7) | 0x80);
        destination[offset++] = (byte) ( digit & 0x7f);
      } else if (digit < 268435456) {        
        destination[offset++] = (byte) ((digit >>> 21) | 0x80);
        destination[offset++] = (byte) ((digit >>> 14) | 0x80);
        destination[offset++] = (byte) ((digit >>>  7) | 0x80);
        destination[offset++] = (byte) ( digit & 0x7f);
      } else {
        destination[offset++] = (byte) ((digit >>> 28) | 0x80);
        destination[offset++] = (byte) ((digit >>> 21) | 0x80);
        destination[offset++] = (byte) ((digit >>> 14) | 0x80);
        destination[offset++] = (byte) ((digit >>>  7) | 0x80);
        destination[offset++] = (byte) ( digit & 0x7f);
      }
    }
    return  offset;
  } 

  /** encode the specific snmp variable stored in the snmp JDM object*/
  protected int encode_snmp_var(byte [] dest, int offset,Serializable value,int length){
    byte[] b;
    if(value instanceof Integer) {
    	 dest[offset++] = INTEGER_TAG;
   	 dest[offset++] = (byte)length;
    	 int val=((Integer)value).intValue();
    
    	for (int k = 0,bitShift=((length - 1) * 8); k < length; bitShift -= 8, k++) 
        dest[offset++] = (byte)(val >> bitShift);

    } else if(value instanceof OctetString){
       b=((OctetString)value).value;
       dest[offset++] = OCTET_TAG;
       offset =SnmpBERlength.encode(length,dest, offset);
       System.arraycopy(b,0,dest,offset,length);
       offset += length;
    } else if(value instanceof Gauge){
       dest[offset++]=SnmpMetaPDU.GAUGE_TAG;
       offset=encode_long(dest,offset,length,((Gauge)value).value);
    }else if(value instanceof TimeTicks){
       dest[offset++]=SnmpMetaPDU.TIMETICKS_TAG;
       offset=encode_long(dest,offset,length,((TimeTicks)value).value);
    }else if(value instanceof IPAddress){
      offset=encodeIpAddressAndTag(((IPAddress)value).getIpAddress(),dest, offset);
    }else if(value instanceof Null){
      dest[offset++]=SnmpMetaPDU.NULL_TAG;
      dest[offset++]=(byte)0;
    }else if(value instanceof Counter){
      dest[offset++]=SnmpMetaPDU.COUNTER_TAG;
      offset=encode_long(dest,offset,length,((Counter)value).value);
    }else if(value instanceof Counter64){
      dest[offset++]=SnmpMetaPDU.COUNTER64_TAG;
      offset=encode_longLong(dest,offset,length,((Counter64)value).byteValue());
    } else if (value instanceof OID) {
      offset = encode_oid(dest, offset, (OID) value, length);
    } else if (value instanceof NoSuchObject) {
      dest[offset++]=SnmpMetaPDU.NOSUCHOBJECT_TAG;
      dest[offset++]=(byte)0;
    } else if (value instanceof NoSuchInstance) {
      dest[offset++]=SnmpMetaPDU.NOSUCHINSTANCE_TAG;
      dest[offset++]=(byte)0;
    } else if (value instanceof EndOfMibView) {
      dest[offset++]=SnmpMetaPDU.ENDOFMIBVIEW_TAG;
      dest[offset++]=(byte)0;
    }else if(value instanceof Opaque){
       b=((Opaque)value).value;
       dest[offset++] = SnmpMetaPDU.OPAQUE_TAG;
       offset =SnmpBERlength.encode(length,dest, offset);
       System.arraycopy(b,0,dest,offset,length);
       offset += length;
    }
      return offset;
   }


  /*********************/
  /** Returns the number of bytes used to encode val as a signed integer
   */
  protected static int intLength(int val){     
    if(val<128 && val>=-128) return 1; 
    else if(val<32768 && val>(-32768)) return 2;                                                         
    else if(val<8388608 && val>(-8388608)) return 3;
    return 4;
  } 

     
  /** Writes the low length bytes of val in big-endian order */
  protected static int encodeInt(int length, int val, byte [] bb, int offset){
    for (int k = 0,bitShift=((length - 1) * 8); k < length; bitShift -= 8, k++) {
      bb[offset++] = (byte)(val >> bitShift);
    }
    return offset;
  }

  
  /********************************************************************
   * Write the length byte followed by the low length bytes of value
   * into the destination byte array.  Use big-endian
   * byte order.  Return the offset right after last used byte.
   */
  protected int encode_long(byte [] dest, int offset, int length, long value) {
    
    dest[offset++] = (byte)(length);
    for (int k = 0, bitShift=((length - 1) * 8) 
        ; k < length; bitShift -= 8, k++) 
      dest[offset++] = (bitShift==64) ? ((byte)0): 
        ((byte)((value >> bitShift) & 0xff));
    return offset;
  }


  /********************************************************************
   * Write the length byte followed by all bytes of val
   * into the destination byte array.
   * Return the offset right after last used byte.
   */
  protected int encode_longLong(byte [] dest, int offset, int length, byte[] val) {
    dest[offset++] = (byte)(length);
    for (int k=0; k<val.length;  k++) {
      dest[offset++] = val[k];
    }
    return offset;
  }
  
    
  /********************************************************************
   * Convenience encode method for an IP address as string... does byte
   * conversions and write out to the destination byte array with 
   * the first byte to be put into  destination[offset] (regardless
   * of wire byte order)
   */
  protected static int encodeIpAddressAndTag(String ipAddress, byte [] storage, int offset 
      )
  {
    String octet;
    storage[offset++] = IPADDRESS_TAG;
    storage[offset++] = (byte)4;
    StringTokenizer st=new StringTokenizer(ipAddress,".");
    octet = st.nextToken();
    storage[offset++] = (byte)Integer.parseInt(octet);
    octet = st.nextToken();
    storage[offset++] = (byte)Integer.parseInt(octet);
    octet = st.nextToken();
    storage[offset++] = (byte)Integer.parseInt(octet);
    octet = st.nextToken();
    storage[offset++] = (byte)Integer.parseInt(octet);
    return offset;
  }


}
