package ibm.nways.jdm.eui;

/**
 * The value members shared by every input field that shows and edits a MIB value.
 */
public interface JDMInput
{
  /** Gets the value of the component in object format. */
  public Object getValue();

  /** Sets the value from an object of the field's type, or from a SpecialValue. */
  public void setValue(Object newValue);

  /** Sets the value from its string form. */
  public void setValue(String newValue);

  /** Checks whether the component holds a valid value. */
  public boolean isValidValue();

  /** True iff the component should be ignored when deciding whether an operation proceeds. */
  public boolean ignoreValue();
}
