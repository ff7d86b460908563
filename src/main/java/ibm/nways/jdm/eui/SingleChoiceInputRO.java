package ibm.nways.jdm.eui;

import ibm.nways.jdm.common.Counter;
import ibm.nways.jdm.common.SpecialValue;

import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

    /**
     * Read-only component describing a set of possible choices of which only one can be chosen.
     */

public class SingleChoiceInputRO
extends StringInputRO
implements JDMInput, JDMChoice
{
  /** Atributes for JDMChoice */

      /** 
    * The symbolic names and values (ints)
    * */
  protected Hashtable sym2int = null;
      /**
    * int to symbolic value mappings.
    * */
  protected Hashtable int2sym = null;

  public SingleChoiceInputRO()
  {
    super();
    hasErrorValue = false;
    ignoreValue = false;
  }

    /**
    * Constructs an instance of the object with a set of possible <value,symbolic_name> pairs.
    * 
    * @param keys    Containing the resource keys of the symbolic names
    * @param values    Containing a list of possible values
    * @param res    The resource bundle for translating the keys
    */
    public SingleChoiceInputRO(String[] keys, int[] values, ResourceBundle res)
    {

      super();
  
      initJDMChoices(keys,values,res);
      hasErrorValue = false;
      ignoreValue = false;
    }
    
    public void initJDMChoices(String[] keys, int[] values, ResourceBundle res)
    {
      Integer v = null;
      String k = null;
      // Plain Hashtable, unlike the editable version. A read-only field shows one string and needs
      // no ordered list.
      sym2int = new Hashtable();
      int2sym = new Hashtable();
      for(int i =0 ;i<keys.length; i++){
        v = new Integer(values[i]);
        try
        {
          // Same fallbacks as SingleChoiceInput: a null bundle shows the key, and a missing key
          // shows the error text.
          k = res.getString(keys[i]);
        }
        catch (NullPointerException npe)
        {
          k = keys[i]; // no translation... use the english
        }
        catch (MissingResourceException mre)
        {
          k = "error - bad translation";
        }
        
        sym2int.put(k,v);
        int2sym.put(v,k);

       }
    }


    /**
    * Translates the supplied symbols through a resource bundle.
    * Symbols without a translation become "unknown".
    * <P>
    * @param symbolicValues An array of symbols which represent
    *  the allowed values for this field.
    * @param resBundle The resource bundle for translating the symbols.
    * @return The translated symbols, or null if either argument is null.
    */
    public static String[] translateSymbolicValues(String[] symbolicValues,
                                                   ResourceBundle resBundle)
    {
      String[] symbolValues = null;
      if (symbolicValues != null && resBundle != null)
      {
        int size = symbolicValues.length;
        symbolValues = new String[size];
        for (int i = 0; i < size; i++)
        {
          try
          {
            symbolValues[i] = new String(resBundle.getString(symbolicValues[i]));
          }
          catch (NullPointerException npe)
          {
            // A null element is copied through as null. A missing key becomes "unknown".
            symbolValues[i] = symbolicValues[i];
          }
          catch (Exception e)
          {
            symbolValues[i] = "unknown";
          }
        }
      }
      return symbolValues;
    }

    /** Gets the value of the component in object format
   * @return	an Integer object which corresponds to the value idicated by the table given
   * @see JDMInput#getValue
   */
   public Object getValue()
   {
      Object v = null;
      
      String k = (String)super.getValue();
      // Labels not in the table, such as an unknown number's decimal text, are returned as a
      // String.
      if(sym2int.containsKey(k))
        v = (Integer)sym2int.get(k);
      else
        v = k;
      
      System.out.println("Returning value from SingleChoiceInput: "+v.toString());
      return v;
   }


   /** Gets the value of the component in object format
   * @return	an String object which corresponds to the symbolic name of the value
   */
  public String getSymbolicValue()
  {
    return super.toString();
  }


   /** Gets the value of the component in string format
   *@see      #getValue
   */
   public String toString()
   {
      return getValue().toString();
   }

   /** Changes the value present in the component
   * @param      newValue   A value contained in the possible values as an Integer or Counter,
   * or a SpecialValue object
   * @see	#setSymbolicValue(String)
   */
   public void setValue(Object newValue)
   {
      if(newValue instanceof Integer || newValue instanceof Counter)
      {
        Integer i = null;
        if(newValue instanceof Integer)
          i = (Integer)newValue;
        else
          i = new Integer((int)((Counter)newValue).getValue());

        if(int2sym.containsKey(i))
        {
          String str = (String)int2sym.get(i);
          super.setValue(str);
        }
        else
        {
          // An unknown number is shown as its decimal text but is not added to the maps, so
          // getValue() returns it as a String.
          String str = i.toString();
          super.setValue(str);
        }
      }

      // Types other than Integer, Counter and SpecialValue are ignored.
      if(newValue instanceof SpecialValue)
      {
          super.setValue((SpecialValue)newValue);
      }
   }

   /** Changes the value present in the component
   * @param      newValue   String containing a new value
   */
  public void setValue(String newValue)
  {
    try
    {
      Integer i = new Integer(newValue);
      setValue(i);
    }
    catch(Exception e)
    {
      // Text that is not a number shows the label for 0, or "0" if 0 has no label.
      setValue(new Integer(0));
    }
  }

  /**
  * Sets the value currently present in the component based on its symbolic name.
   *
   *@param symbolValue.
   */
  public void setSymbolicValue(String symbolValue)
  {
    super.setValue(symbolValue);
  }

     /** Checks wether the component currently holds a valid value,
    * that is, no special (error) value has been set.
    * @see	#getValue
    */
   public boolean isValidValue()
   {
	  if(hasErrorValue) {
	    return false;
	  }
	  // The text is not checked against the choices. Only a special value makes this field
	  // invalid.
	  return true;
   }

   public boolean ignoreValue()
   {
      return ignoreValue;
   }

}
