package ibm.nways.jdm.eui;

import java.util.ResourceBundle;

/**
 * A field whose values are chosen from a set of symbolic names, each standing for a number.
 */
public interface JDMChoice
{
  /**
   * Sets the choices: keys[i], translated through res, names values[i].
   */
  public void initJDMChoices(String[] keys, int[] values, ResourceBundle res);

  /** Gets the symbolic name of the current value. */
  public String getSymbolicValue();

  /** Sets the current value by its symbolic name. */
  public void setSymbolicValue(String symbolValue);
}
