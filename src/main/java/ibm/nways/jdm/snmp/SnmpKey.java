package ibm.nways.jdm.snmp;

/**
 * A class for encapsulating the keys used in the various forms
 *of authentication and/or privacy (enc/dec)
 */

class SnmpKey
{

  protected byte[] key= null;
  protected SnmpDigest md=null;

  /** Construct...a key given a algorithm and a  password.
   * @param algorithm the digest algorithm
   * @param password to generate the key with
   */
  public SnmpKey(String algorithm, String password){
   
    md=new SnmpDigest(algorithm);
    if (SnmpAPI.useEBCDIC == true) {
      byte[] b = password.getBytes();
      for (int i=0; i<b.length; i++) { 
	    b[i] = Translate.toAscii(b[i]);
      }
      pwdToKey(b);
    } else {
      pwdToKey(password.getBytes());
    }
  }
  
  /** Construct...a key given a algorithm and the raw key bytes.
   * The key is digest-sized; shorter input leaves the rest zero.
   * @param algorithm the digest algorithm
   * @param pass the key bytes
   */
  public SnmpKey(String algorithm, byte[] pass){
   
    md=new SnmpDigest(algorithm);
    int size= md.getDigestSize();
    key=new byte[size];
    if(pass.length<size) size=pass.length;
    System.arraycopy(pass,0,key,0, size);
  }

  /** Using the digest md...update the digestMD with the password 1 Mega byte
   * @param bytes to compute the key with
   */ 
  void pwdToKey(byte[] bytes){
    md.reset();    
    int count=1048576/bytes.length;
    /** update until MEG has been complete */
    while(count-- > 0) md.update(bytes);
    /** remaining...do not wrap around */
    count= 1048576%bytes.length;
    md.update(bytes, 0, count);
    key=md.digest();
  }

  /** Get the value of the password generated key
   * @return the generated key
   */
  byte[] getValue(){ return key;}

  /** get the value length  of the password generated key (size of digest)
   * @return the size of the generated key
   */
  int length(){return key.length;}

  /** get the digest algorithm (not the crypt algorithm)
   * @return the digest algorithm
   */
  String getAlgorithm(){return md.getAlgorithm();}
}
