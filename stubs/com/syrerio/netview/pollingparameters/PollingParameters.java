// Stand-in for the NetView polling-parameters server client, which cannot be had: the community
// names of one host, as read by PollingParametersClient from a plain settings file.
package com.syrerio.netview.pollingparameters;

public class PollingParameters {

    private String readCommName;
    private String writeCommName;

    public PollingParameters(String readCommName, String writeCommName) {
        this.readCommName = readCommName;
        this.writeCommName = writeCommName;
    }

    public String getReadCommName() {
        return readCommName;
    }

    public String getWriteCommName() {
        return writeCommName;
    }
}
