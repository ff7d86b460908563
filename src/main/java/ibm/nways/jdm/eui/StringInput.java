package ibm.nways.jdm.eui;

import ibm.nways.jdm.common.NotSupported;
import ibm.nways.jdm.common.SpecialValue;

import javax.swing.JTextField;

/**
 * A text field holding the string form of a value, or the text of a special (error) value.
 */
public class StringInput
extends JTextField
{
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

  public StringInput()
  {
    super();
  }

  /**
   * @param initial The initial text of the field.
   * @param width Width in characters of the field.
   */
  public StringInput(String initial, int width)
  {
    super(initial, width);
  }

  /** Shows newValue and clears any error state. */
  public void setValue(String newValue)
  {
    setText(newValue);
    hasErrorValue = false;
    ignoreValue = false;
  }

  /**
   * Shows the special value's text and marks the value as an error; NotSupported also marks
   * the field to be ignored.
   */
  public void setValue(SpecialValue newValue)
  {
    setText(newValue.toString());
    hasErrorValue = true;
    ignoreValue = newValue instanceof NotSupported;
  }

  /** @return The text of the field, as a String. */
  public Object getValue()
  {
    return getText();
  }

  public boolean ignoreValue()
  {
    return ignoreValue;
  }
}
