package ibm.nways.jdm.eui;

/**
 * A read-only StringInput: the value is shown but cannot be edited.
 */
public class StringInputRO
extends StringInput
{
  public StringInputRO()
  {
    super();
    setEditable(false);
  }

  /** @return The text shown. */
  public String toString()
  {
    return getText();
  }
}
