package ibm.nways.jdm.snmp;

/**
 * Chooses the address a session moves to when its current agent stops answering
 * (see SnmpSession.setBackupAlgorithm).
 */
public interface BackupAlgorithm {

    /**
     * Returns the address of the agent to use next.
     */
    String getBackupAddress();
}
