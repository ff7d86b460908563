package ibm.nways.jdm.common;

import java.io.Serializable;

/**
 * A value standing in for one an agent could not give, such as a timeout. Its
 * <code>toString()</code> is the text a field shows in its place. Values of one class are equal.
 */
public abstract class SpecialValue implements Serializable {

    private final String text;

    protected SpecialValue(String text) {
        this.text = text;
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass();
    }

    public int hashCode() {
        return getClass().getName().hashCode();
    }

    public String toString() {
        return text;
    }
}
