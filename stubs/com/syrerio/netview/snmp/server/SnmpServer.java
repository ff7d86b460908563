// Stand-in for the NetView polling-parameters server client, which cannot be had: hands out the
// client that reads the settings file (see PollingParametersClient).
package com.syrerio.netview.snmp.server;

import com.syrerio.netview.pollingparameters.client.PollingParametersClient;

public class SnmpServer {

    private static final PollingParametersClient client = new PollingParametersClient();

    public static PollingParametersClient getPollingParametersClient() {
        return client;
    }
}
