package ibm.nways.jdm.common;

/**
 * The session was closed before the answer came.
 */
public class SessionClosed extends SpecialValue {

    public SessionClosed() {
        super("Session closed");
    }
}
