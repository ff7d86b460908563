package ibm.nways.jdm.snmp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A class for encapsulating the various forms of digest algorithms used to
 * compute integrity and privacy
 */

class SnmpDigest
{
  private MessageDigest md=null;
  private int digestsize=0;
  

  /** Construct...set the algorithm and a fixed size 
   */
  SnmpDigest(String algorithm, int digestSize){
    try {  
     md = MessageDigest.getInstance(algorithm);
     digestsize=digestSize;
    } catch (NoSuchAlgorithmException e) {
        System.err.println(e.getMessage());
        e.printStackTrace();
        System.exit(-2);
    }
  }


  /** Construct...set the algorithm and the  size 
   */
  SnmpDigest(String algorithm) {
    /* NEED TO HANDLE THIS BETTER */
    try {  
      md = MessageDigest.getInstance(algorithm);
      if(algorithm.equals("MD5"))  digestsize=16;
      else
        if(algorithm.equals("SHA-1")) digestsize=20;
        else {
          System.err.println("Unknown digest size!");
        }
    } catch (NoSuchAlgorithmException e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
      System.exit(-2);
    }
  }

  /** Get the digest size
   * @return the digest size
   */
  int getDigestSize(){
    return digestsize;
  }

  /**
   * update the computed digest for this byte array
   */
  void update(byte[] input) { 
    md.update(input);
  }

  /** update the computed digest for this byte array.. with an offset and len
   */
  void update(byte[] input, int offset, int len){
    md.update(input, offset,len);
  }

  /**  get the digest
   * @return the digest bytes */
  byte[] digest() { return md.digest(); }
  
  /** get the digest
   * @param input of the byte array for which to digest
   * @return the digest bytes
   */
  byte[] digest(byte[] input) { return md.digest(input); }
  
  /** get the digest algorithm
   * @return the digest algorithm
   */
  String getAlgorithm() { return md.getAlgorithm(); }

  boolean isEqual(byte[] a, byte[] b){ return MessageDigest.isEqual(a,b);}

  void reset(){md.reset();}
}
