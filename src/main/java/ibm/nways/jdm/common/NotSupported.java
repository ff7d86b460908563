package ibm.nways.jdm.common;

/**
 * The agent does not support the variable.
 */
public class NotSupported extends SpecialValue {

    public NotSupported() {
        super("Not supported");
    }
}
