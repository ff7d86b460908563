package ibm.nways.jdm.eui;

import ibm.nways.jdm.common.Counter;
import ibm.nways.jdm.common.NotSupported;
import ibm.nways.jdm.common.OrderedHashtable;
import ibm.nways.jdm.common.SpecialValue;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;

    /**
     * Input component describing a set of possible choices of which only one can be chosen.
     */

public class SingleChoiceInput
extends JComboBox
implements JDMInput, JDMChoice
{

  /** Atributes for JDMChoice */
  /** 
   * The symbolic names and values (ints)
   */
  protected OrderedHashtable sym2int = null;
  /**
   * int to symbolic value mappings.
   */
  protected Hashtable int2sym = null;
  /**
   * The choices of a component without symbol table, kept while a special value replaces them.
   */
  protected Vector choices = null;

  /** Errorstate and ignore indicator */

  /**
   * <b>NOTE: This is the same for all JDMInputs</b>
   * <p>Indicates whether or not this component currently
   * contains a valid value.
   */
  protected boolean hasErrorValue = false;
  /**
   * <b>NOTE: This is the same for all JDMInputs.</b>
   * Indicates whether or not this component should be
   * ignored by the system when determining whether an
   * operation should proceed.
   */
  protected boolean ignoreValue = false;

    /**
    * Creates an instance of the object with the list of possible values specified
    */
  public SingleChoiceInput(String[] values)
  {
    super();
    System.out.println("Warning: Using deprecated constructor in SingleChoiceInput");
    for(int i =0 ;i<values.length; i++){
          addItem(values[i]);
    }
  }


   /**
    * Constructs an instance of the object with a set of possible {symbol,value} pairs.
    * 
    * @param map    Containing pairs of symbolic name, value
    */
    public SingleChoiceInput(Hashtable map)
    {
      super();
  
      putInOrderedHashtable(map);
      
      int2sym = new Hashtable();
      
      Enumeration keys = sym2int.keys();
  
      // The loop runs sym2int.size() times, so keys must yield exactly that many elements.
      for(int i =0 ;i < sym2int.size();i++)
      {
        String k = (String) keys.nextElement();
        Integer v = (Integer) sym2int.get(k);
          
        addItem(k.toString());
        // Reverse map lets setValue(Integer) find the label. If two names share a value, the last
        // one enumerated wins.
        int2sym.put(v,k);
      
      }
    }
    
   /**
    * Constructs an instance of the object with a set of possible {symbol,value} pairs and 
    * {value,symbol} pairs.
    * 
    * @param map    Containing pairs of symbol,value
    * @param int2sym    Containing pairs of value,symbol
    */
    public SingleChoiceInput(Hashtable map, Hashtable int2sym)
    {
      super();
  
      putInOrderedHashtable(map);
      
      this.int2sym = int2sym;
      Enumeration keys = sym2int.keys();
  
      for(int i =0 ;i < sym2int.size();i++)
      {
            addItem(((String)keys.nextElement()).toString());
      }
    }    

    public SingleChoiceInput()
    {
      super();
    }

    /**
    * Constructs an instance of the object with a set of possible <value,symbolic_name> pairs.
    * 
    * @param keys    Containing the resource keys of the symbolic names
    * @param values    Containing a list of possible values
    * @param res    The resource bundle for translating the keys
    */
    public SingleChoiceInput(String[] keys, int[] values, ResourceBundle res)
    {
      super();
  
      initJDMChoices(keys,values,res);
    }
    
    public void initJDMChoices(String[] keys, int[] values, ResourceBundle res)
    {
      Integer v = null;
      String k = null;
      sym2int = new OrderedHashtable();
      int2sym = new Hashtable();
      for(int i =0 ;i<keys.length; i++){
        v = new Integer(values[i]);
        try
        {
          k = res.getString(keys[i]);
        }
        catch (MissingResourceException mre)
        {
          // A missing key still adds a choice labelled with this text, so the position of every
          // value is kept.
          k = new String("error - bad translation");
        }
        catch (NullPointerException npe)
        {
          // A null bundle makes getString throw NullPointerException. The untranslated key is then
          // shown.
          k = keys[i];  // no translation found.... use the english
        }

        // Two keys translating to the same label keep one entry in each map, but both are added to
        // the list.
        sym2int.put(k,v);
        int2sym.put(v,k);

        addItem(k);
      }
    }
    
    protected void putInOrderedHashtable(Hashtable map)
    {
      sym2int = new OrderedHashtable();
      
      for(Enumeration e = map.keys();e.hasMoreElements();)
      {
          Object key = e.nextElement();
          sym2int.put(key,map.get(key));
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
            // A null element, which makes getString throw NullPointerException, is copied through
            // unchanged. A missing key becomes "unknown".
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
      
    /** Checks wether the value of the field is valid or not
    */
   public boolean isValidValue()
   {
	  if(hasErrorValue) {
	    return false;
	  }
      // Without a symbol table no selection counts as valid. A choice added by setValue for an
      // unknown number is in the table and passes.
      if(sym2int != null)
        return sym2int.containsKey(getSelectedItem());

      return false;
  }

    public boolean ignoreValue()
    {
      return ignoreValue;
    }

   /** Gets the value of the component in object format
   * @return	an Integer object which corresponds to the value idicated by the table given
   * @see JDMInput#getValue
   */
   public Object getValue()
   {
      Object v;
      
      // Without a table the value is the list position. JComboBox returns -1 when nothing is
      // selected.
      if(sym2int == null)
        v = new Integer(getSelectedIndex());
      else
      {
        String k = (String)getSelectedItem();
        if(sym2int.containsKey(k))
          v = (Integer)sym2int.get(k);
        else
          v = k;
      }
      
      return v;
   }

   /** Gets the value of the component in object format
   * @return	an String object which corresponds to the symbolic name of the value
   */
  public String getSymbolicValue()
  {
    return (String) getSelectedItem();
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
        // A SpecialValue replaced the whole list with one item. The list is rebuilt from sym2int,
        // or from the kept choices when there is no table, before a number is selected.
        if(hasErrorValue) { // restore the choices replaced by a special value
          removeAllItems();
          Enumeration keys = sym2int != null ? sym2int.keys() : choices.elements();
          while(keys.hasMoreElements())
            addItem((String)keys.nextElement());
        }
        
        Integer i = null;
        if(newValue instanceof Integer)
          i = (Integer)newValue;
        else
          i = new Integer((int)((Counter)newValue).getValue());

        if(sym2int == null)
        {
          int n = i.intValue();
          try
          {
            // An index outside the list throws IllegalArgumentException. It is ignored, and the
            // old selection stays.
            setSelectedIndex(n);
          }
          catch (Exception e){} // an out-of-range index is ignored
        }
        else
        {
          if(int2sym.containsKey(i))
          {
            String str = (String)int2sym.get(i);
            setSelectedItem(str);
          }
          else
          {
            // An unknown number becomes a new choice labelled with its decimal text. Both maps are
            // updated, so isValidValue() and getValue() then accept it.
            String str = i.toString();
            int2sym.put(i,str);
            sym2int.put(str,i);
            addItem(str);
            setSelectedItem(str);
          }
        }
        
        hasErrorValue = false;
        ignoreValue = false;
      }

      if(newValue instanceof SpecialValue)
      {
          SpecialValue sv = (SpecialValue)newValue;

          if(sym2int == null && !hasErrorValue) {
            choices = new Vector();
            for(int k = 0; k < getItemCount(); k++)
              choices.addElement(getItemAt(k));
          }
          removeAllItems();
          addItem(sv.toString());
          setSelectedItem(sv.toString());
          hasErrorValue = true;   
          // NotSupported marks the field to be ignored. Any other special value counts as an error
          // that blocks the operation.
          if (newValue instanceof NotSupported)
            ignoreValue = true;
          else
            ignoreValue = false;
      }
      
      // The list contents may have changed size, so the layout is recomputed.
      invalidate();
      validate();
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
      // Text that is not a number selects value 0, which is added as a new choice if the table
      // lacks it.
      setValue(new Integer(0));
    }
  }

  /**
   * Sets the value currently present in the component based on its symbolic name.
   * Note that this method should be used with a symbolValue that is defined in the table
   * provided in the constructor; otherwise no change will take place.
   *
   *@param symbolValue.
   */
  public void setSymbolicValue(String symbolValue)
  {
    // Clears the error flags even if symbolValue is not a listed choice and the selection does not
    // change.
    setSelectedItem(symbolValue);
    
    hasErrorValue = false;
    ignoreValue = false;    
  }
}
