/*
 * Holds a TimeTicks count of hundredths of a second as a long, so 6000 stands for one minute;
 * equality and text use the raw count.
 */
package ibm.nways.jdm.common;

import java.io.Serializable;

/**
 * SNMP TimeTicks: hundredths of a second.
 */
public class TimeTicks implements Serializable {

    public long value;

    public TimeTicks(long value) {
        this.value = value;
    }

    public boolean equals(Object o) {
        return (o instanceof TimeTicks) && ((TimeTicks) o).value == value;
    }

    public int hashCode() {
        return (int) value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
