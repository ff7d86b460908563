package ibm.nways.jdm.common;

/**
 * The agent did not answer in time.
 */
public class Timeout extends SpecialValue {

    public Timeout() {
        super("Timeout");
    }
}
