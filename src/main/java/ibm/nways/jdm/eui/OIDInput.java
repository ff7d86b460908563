package ibm.nways.jdm.eui;

import ibm.nways.jdm.common.OID;
import ibm.nways.jdm.common.SpecialValue;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class is used to describe an OID Field.
 */
public class OIDInput extends StringInput 
                      implements JDMInput
{

  /** Constructs an OIDInput
  */
    public OIDInput()
    {
      super();
    }

    public OIDInput(String initialValue, int width)
    {
        super(initialValue, width);
        symboltable = null;
    }

    /** Constructs an OIDInput
      * @param symboltable    Containing pairs of symbolic name and numeric value
    */
    public OIDInput(String initialValue, Hashtable symboltable, int width)
    {
      super(initialValue, width);
      this.symboltable = symboltable;
    }

    /** Checks wether the value of the field is valid or not
    */
    public boolean isValidValue(String string)
    {
      boolean again;
      // value stays "" unless the whole string passes; OIDValue() returns it only on success.
      value = "";

      // if it is allowed to have a OID with 0 entries,
      // then the return must be calculated here
      if (string.length() == 0)
        return true;

      // A leading dot or an empty element between two dots ("1..3") is rejected before tokenizing,
      // because StringTokenizer would skip empty tokens silently.
      if (string.charAt(0) == '.')
        return false;

      for (int i = 1; i < string.length(); i++)
      {
        if ((string.charAt(i) == '.') && (string.charAt(i-1) == '.'))
          return false;
      }

      // repeat until no symbolic replacement was made in a pass
      do
      {
        // A symbol may map to text that contains further symbols, so passes repeat until none is
        // replaced. The table must not map names in a cycle, or this loop never ends.
        again = false;

        StringBuffer OIDbuffer = new StringBuffer();

        int number = 0;
        String auxstring;

        StringTokenizer tokenizer = new StringTokenizer(string, ".");

        // Example: "1.3.6." gives 3 tokens plus 1 for the trailing dot, so num_elem is 4. The
        // fourth nextToken() throws and yields "", which the last position accepts. The result is
        // "1.3.6".
        int num_elem = tokenizer.countTokens();

      // There can be another element if last field ends with '.'
        if (string.charAt(string.length() - 1) == '.')
          num_elem++;

        for (int i = 0; i < num_elem; i++)
        {
          try
          {
            auxstring = tokenizer.nextToken();
          }
          catch (Exception e)
          {
            auxstring = "";
          }

          if (auxstring.length() != 0)
          {
            if (i > 0)
              OIDbuffer.append('.');

            try
            {
              // Purely numeric elements are written back in normalized form, so "01" becomes "1"
              // for positions after the first.
              number = Integer.valueOf(auxstring);

              // the first element must be a single digit from 0 to 2
              if ((i == 0) && ((number > 2) || (auxstring.length() > 1)))
                return false;

              OIDbuffer.append(number);
            }
            catch (Exception exc)
            {
              // symbolic elements must not start with a digit
              if (Character.isDigit(auxstring.charAt(0)))
                return false;

              // The last element may not be symbolic. isValidValue() appends a dot, so every
              // element the user typed precedes that empty last one.
              if (i < num_elem - 1)
              {
                if (symboltable == null)
                  return false;

                String symbolic = (String) symboltable.get(auxstring);

                if (symbolic == null)
                  return false;

                OIDbuffer.append(symbolic);
                again = true;
              }
            }
          }
          else
            if ((i==0) || (i < num_elem - 1))
              return false;
        }
        string = OIDbuffer.toString();
      } while (again);
      value = string;
      return true;
    }

    public boolean ignoreValue()
    {
      return ignoreValue;
    }

    /** Checks wether the text present in the component in validation time is valid
    * @see	#getValue
    * @see	#isValidValue(String)
    */
    public boolean isValidValue()
    {

      if(hasErrorValue) {
        return false;
	}

      // The appended dot lets a trailing symbol resolve and rejects empty text, because "." starts
      // with a dot.
      String string = getText()+".";

      return isValidValue(string);
    }

    public String OIDValue()
    {
      if(isValidValue())
        return value;
      else
          return "";
    }

    /** Gives the OID value present in the component in validation time
    * @return	an OID Object
    * @see	#isValidValue(String)
    * @see	ibm.nways.jdm.common.OID
    */
    public Object getValue()
    {
        return new OID(OIDValue());
    }

    /** Gives the OID value present in the component in validation time
    * @return	a string representation of the OID value
    */
    public String toString()
    {
      return OIDValue();
    }

    /** Sets the value of the OID Field
    * @param      newValue   An OID object, or a SpecialValue object
	* @see ibm.nways.jdm.common.OID
    */
    public void setValue(Object newValue)
    {
     // Types other than OID and SpecialValue are ignored, and the field is left unchanged.
     if(newValue instanceof OID)
       {
        value = ((OID)newValue).toString();
        super.setValue(value);
        }
     if(newValue instanceof SpecialValue)
        {
        super.setValue((SpecialValue)newValue);
        }
    }

    /** Sets the value of the OID Field
    * @param      newValue   The string representation of the OID value
    * @see	#isValidValue(String)
    */
    public void setValue(String newValue)
    {
      super.setValue(newValue);
    }

  /** symbolic to numeric mappings */
  protected Hashtable symboltable=null;

  /** value present in the component when data is fetched */
  protected String value = "";
}
