package ibm.nways.jdm.snmp;

import java.io.Serializable;

/**
 * The client's handle on a session kept by the SnmpService. A session that could not be made has
 * no id and carries an error message instead.
 */
public class RemoteSession implements Serializable {

    private String id;
    private String readCommunity;
    private String writeCommunity;
    private int version;
    private String errorMsg;

    public RemoteSession() {
    }

    public RemoteSession(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setCommunityNames(String read, String write) {
        readCommunity = read;
        writeCommunity = write;
    }

    public String getReadCommunity() {
        return readCommunity;
    }

    public String getWriteCommunity() {
        return writeCommunity;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setErrorMsg(String msg) {
        errorMsg = msg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
