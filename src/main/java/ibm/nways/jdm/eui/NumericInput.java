package ibm.nways.jdm.eui;

import ibm.nways.jdm.common.SpecialValue;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ResourceBundle;

/**
 * Creates a numeric input field.
 */

public class NumericInput
extends StringInput	
implements JDMInput, FocusListener
{
  /**
   * Indicates that there was an error in the value, and there
   * is no valid value for this field.
   * @see    #snmptype
   */
  public static final int ERRORTYPE = -1;

  /**
   * The maximum value for an 8 bit signed value.
   */
  public static final int MAX8SIGNED = (int)(Byte.MAX_VALUE);
  /**
   * The minimum value for an 8 bit signed value.
   */  
  public static final int MIN8SIGNED = (int)(Byte.MIN_VALUE);
  /**
   * The maximum value for an 8 bit unsigned value.
   */  
  public static final int MAX8UNSIGNED = (int)(Byte.MAX_VALUE) + 1 +
                                         (int)(Byte.MAX_VALUE);
  /**
   * The minimum value for an 8 bit unsigned value.
   */
  public static final int MIN8UNSIGNED = 0;
  /**
   * The maximum value for an 16 bit signed value.
   */  
  public static final int MAX16SIGNED = (int)(Short.MAX_VALUE);
  /**
   * The minimum value for an 16 bit signed value.
   */
  public static final int MIN16SIGNED = (int)(Short.MIN_VALUE);
  /**
   * The maximum value for an 16 bit unsigned value. 
   */
  public static final int MAX16UNSIGNED = 65535;
  /**
   * The minimum value for an 16 bit unsigned value.
   */
  public static final int MIN16UNSIGNED = 0;
  /**
   * The maximum value for an 32 bit signed value.
   */
  public static final int MAX32SIGNED = Integer.MAX_VALUE;
  /**
   * The minimum value for an 32 bit signed value. 
   */
  public static final int MIN32SIGNED = Integer.MIN_VALUE;
/**
 * The minimum value for an 32 bit unsigned value.
 */
public static final int MIN32UNSIGNED = 0;
  /**
   * The default value for this field.
   */
  public static final int defltval = 0;

  /**
   * Resources which hold message texts
   */
  protected static ResourceBundle myResources = null;
  
  /**
   * Initialize the minimum value to the value of the MIN32SIGNED constant.
   * @see     #MIN32SIGNED
   */
  protected long min = MIN32SIGNED;
  /**
   * Initialize the maximum value to the value of the MAX32SIGNED constant.
   * @see     #MAX32SIGNED
   */
  protected long max = MAX32SIGNED;
  /**
   * Initialize the default value to the value of the
   * defltval field of this class.
   * @see     #defltval
   */
  protected int deflt = defltval;
  /**
   * Initialize the value to the value of the
   * defltval field of this class.
   * @see     #defltval
   */
  protected int value = defltval;

  /**
   * True iff a range has been set with the interface.  This is used to
   * determine whether or not we need to check for a numeric 
   * value at this time.
   */
  protected boolean rangeSet = false;



  /**
   * <b>NOTE: This contains the type of the value as it should
   * appear in an SNMP response.  It is used by the getValue method
   * to cast the output value appropriately.</b> The value can be...
   *<PRE>
   * ERRORTYPE - there was an error in the value
   * 3 - ASN_INTEGER_INTERNAL, returned as an Integer
   * any other value - returned as a String
   *</PRE>
   */
  protected  int snmptype = ERRORTYPE;

	/**
	 * Creates a default numeric input field to get
	 * an SNMP 32 Bit signed value with no range constraints.
	 *
	 * The field will be initialized to the deflt value of 0.
	 * @see     #defltval
	 */

public NumericInput()
{
    // Width 12 fits any 32-bit signed value; see defaultWidth().
    this(defltval,defaultWidth());
}

  /**
   * Creates a numeric input field to get an SNMP 32 Bit signed value.
   * 
   * @param initial The initial value of the field.
   * @param width Width in characters of the string input field.
   */    
public NumericInput(int initial,int width)
{
  super(""+initial,width);
  // The input is checked when the field loses focus (see focusLost), not on each keystroke.
  ignoreValue = true;
  /* we want to validate input only when we leave the field */
  
  addFocusListener(this);
  // Type 3 makes getValue() return an Integer. setValue(String) changes it to 0, which makes
  // getValue() return a String.
  snmptype = 3;
}

/**
  * Creates a default numeric input field to get an SNMP 32 Bit signed value
  * with no range constraints.
  *
  * The field will be initialized to the deflt value of 0.
 * @see     #defltval
  * @param width Width in characters of the string input field.
 */
public NumericInput(int width)
{
    this(defltval,width);
}
  /**
   * Creates a numeric input field to get a value which is constrained
   * by a range.  The default value will be set by the deflt parameter
   * for initialization of the field and applied to the operation.
   * 
   * @param initial The initial value of the field.
   * @param min The minumum value for the range.
   * @param max The maximum value for the range.
   * @param deflt The value which should be returned when numericValue()
   *              is called and the field is empty or not a valid numeric value.
   *              @see #value
   * @param width Width in characters of the string input field.
   */    
public NumericInput(int initial, long min, long max, int deflt, int width)
{
  // The range applies only after the two-argument constructor has run, so a range-checked field
  // starts with the same listener and type as an unconstrained one.
  this(initial,width);
  this.min = min;
  this.max = max;
  this.deflt = deflt;
  rangeSet = true;
}

  /**
   * Creates a numeric input field to get a value which is constrained
   * by a range.  The initial value of the range field and the
   * default value will be set to the initial value.
   * 
   * @param initial The initial value of the field.
   * @param min The minimum value for the range.
   * @param max The maximum value for the range.
   * @param width Width in characters of the string input field.
   */
  
public NumericInput(int initial, long min, long max, int width)
{
  this(initial,min,max,initial,width);
}

  /**
   * Creates a numeric input field to get a value which is constrained
   * by a range.  The initial value of the range field and the
   * default value will be set to the initial value.
   * The width of the field will be defaulted to the largest size needed
   * to display any 32 bit signed value.
   * 
   * @param initial The initial value of the field.
   * @param min The minumum value for the range.
   * @param max The maximum value for the range.
   */

public NumericInput(int initial, long min, long max)
{
  this(initial,min,max,initial,defaultWidth());
}

      private static int defaultWidth()
      {
         // Width of the longest 32-bit signed number plus a leading space: " -2147483648" is 12
         // characters, " 2147483647" is 11, so this returns 12.
         return Math.max(" -2147483648".length(), " 2147483647".length());
      }


   /**
    * Checks to see if the supplied integer is a valid numeric value
    * for the field.  The value is parsed for the integer value of the string.
    * If the integer falls within the range of values specified, then the
    * value is considered valid.
    * @param number The string to check for validity.
    * @return True iff the string is a valid numeric value within the range.
    */

  public boolean isValidValue(String number)
  {
    // Reset first, so an empty or lone "-" entry leaves value at deflt, and a parse failure does
    // not keep an older number.
    value = deflt;
    /* An empty field, or a lone minus sign while negative values are
     * allowed, is treated as valid.
     */
    number = number.trim();
    if (number.length() != 0)
    {
      // A lone "-" counts as valid only while min is negative. With min >= 0 it falls through to
      // the parse, which throws, so it is rejected.
      if ((number.length() != 1 || number.charAt(0) != '-') || min >= 0)
        {
        try
        {
          // Integer.valueOf accepts only the int range. A number outside it throws and is
          // rejected, even when min or max, held as long, lie beyond that range.
          value = Integer.valueOf(number);
          if (!rangeSet)
          {
            return true;
          }
          else if (min <= 0 && max >= 0)
          {
             // With no range set, any parseable int is valid. The no-argument isValidValue()
             // checks both bounds before it calls this method.
             return (value >= min && value <= max);
          }
          else if (max <= 0)
          {
            return (value >= min);
          }
          else if (min < 0)
          {
            return true;
          }
          else
          {
            return(value <= max);
          }
        }
        catch (Exception e)
        {
          return false;
        }
      }
      else
      {
        return(true);
      }
    }
    else
    {
      return true;
    }
  }

  /**
   * Checks to see if the supplied integer is a valid numeric value
   * for the field.  The value is parsed for the integer value of the string.
   * If the integer falls within the range of values specified, then the
   * value is considered valid.  If the value is invalid, then the string displayed
   * in the field is updated to reflect the error.
   * 
   * @return True iff the value in the field is a valid numeric value within the
   * specified range.
   */
  public boolean isValidValue()
  {
    // A SpecialValue or an unparseable setValue(String) marks the field as in error. The field
    // stays invalid however its text reads.
    if (hasErrorValue)
    {
      return false;
    }
    String number = getText().trim();

    if (number.length() == 0)
    {
      // The user's text is replaced by the message, so a later call sees the message text rather
      // than a number.
      setText(messageText("noValue"));
      return false;
    }
    if (rangeSet)
    {
      try
      {
        // A parse failure is swallowed here so that the non-numeric message below reports it.
        // After an out-of-range failure, value holds the rejected number, but numericValue()
        // returns deflt.
        value = Integer.valueOf(number);
        if ((value < min) || (value > max))
        {
          setText(messageText("valueOutOfRange"));
          return false;
        }
      }
      catch (Exception e)
      {
        // do nothing
      }
    }
    // This reparses number and resets value, so a valid result leaves value equal to the parsed
    // number.
    if (!isValidValue(number))
    {
      // only set it to non-numeric value error message if it is not an
      // empty field or a out of range value error
      if (!number.equals(messageText("noValue")) &&
          !number.equals(messageText("valueOutOfRange")))
      {
        setText(messageText("nonNumericValue"));
      }
      return false;
    }
    return true;
  }

  /**
   * Returns the value of the field as an integer
   * when the field contains a valid integer
   * value.
   * 
   * @return The value as an integer iff the value in the field is a valid
   * numeric value within the specified range.  If the value is not valid,
   * then this method will return the deault value of the field.
   */

  public int numericValue()
  {
    // This may rewrite the displayed text with an error message as a side effect.
    if (isValidValue())
    {
      return value;
    }
    else
    {
      return deflt;
    }
  }

  /**
   * Gets the numeric value of the field (or the default value
   * if the field is not valid), as an Integer when the SNMP type is
   * ASN_INTEGER_INTERNAL and as a String otherwise.
   * 
   * @return An Integer or String containing the numeric value.
   */        
  public Object getValue()
  {
    switch (snmptype)
    {
        case (3):
          return (new Integer(numericValue()));
        default:
          // Reached when snmptype is 0 (after setValue(String)) or ERRORTYPE. Callers then get a
          // decimal String instead of an Integer.
          return (new String(String.valueOf(numericValue())));
    }
  }

  /**
   * Gets the string value of the field in representation of an 
   * integer value.  This value may be invalid for this field.
   * 
   * @return The string value of the field.
   */
  public String toString()
  {
    // Reports the last parsed or set value, which may differ from the text now displayed.
    System.out.println("NumericInput returning value: "+value);
    return value+"";
  }
  
	/**
	 * Sets the value of the field.
	 * 
	 * @param newValue An Integer object.
	 */

public void setValue(Object newValue)
{
  if (newValue instanceof Integer)
  {
    value = ((Integer)newValue).intValue();
    super.setValue(String.valueOf(value));
    snmptype = 3;
  }
  else if (newValue instanceof SpecialValue)
  {
     super.setValue((SpecialValue)newValue);
     snmptype = ERRORTYPE;
  }
  else
  {
    // A null argument also lands here and throws NullPointerException from getClass().
    System.err.println("Error: Attempt to set NumericInput with a variable of type "+
                       newValue.getClass().getName());
    System.err.println("       The allowed data types are Integer and errors");
    (new Exception()).printStackTrace();
    snmptype = ERRORTYPE;
  }
}

/**
   * Sets the value of the field.
   * 
   * @param newValue A string containing the numeric value.
   */  
  public void setValue(String newValue)
  {
    try
    {
      value = Integer.parseInt(newValue);
      super.setValue(newValue);
      // Runs the range check against the new text. An out-of-range number is replaced in the
      // display by the out-of-range message.
      isValidValue();
      // Type 0 makes getValue() return the number as a String.
      snmptype = 0;
    }
    catch (NumberFormatException e)
    {
      // The bad text stays visible, and the error flag makes isValidValue() return false at once.
      setText(newValue);
      hasErrorValue = true;
    }
    catch (Exception e)
    {
		e.printStackTrace();
    }

  }

  /**
   * Sets the minumum and maximum values in the range used for
   * validating that the value of the field contains a valid
   * value for this type.
   * @param min The minimum value in the range.
   * @param max The maximum value in the range.
   */

  public void setMinMax(long min, long max)
  {
    this.min = min;
    this.max = max;
    // From here on isValidValue() checks value against min and max as well as checking that it is
    // numeric.
    rangeSet = true;
  }

  /**
   * Does nothing.  Implemented for the FocusListener interface
   * but we are only interested in when the focus is lost.
   */
  public void focusGained(FocusEvent e)
  {
    //no action
  }
  
  /**
   * Validates the value in the field when the user leaves the field.
   */
  
  public void focusLost(FocusEvent e)
  {
    isValidValue();
  }

  /** Helper method for obtaining the exception message text.
  * @param key The resource bundle key.
  */
  protected static String messageText(String key)
  {
    try
    {
      if (myResources == null)
      {
        // Loaded once and shared by every instance through the static field.
        myResources = ResourceBundle.getBundle("ibm.nways.jdm.eui." + "EuiErrorResources");
      }
      if (myResources == null)
      {
        return key;
      }
      else
      {
        return myResources.getString(key);
      }
     }
     catch (Exception e)
     {
       // A missing bundle or key yields the key itself, so callers always get a non-null text.
       return key;
     }
  }

}
